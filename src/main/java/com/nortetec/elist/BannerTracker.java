/*
 * Buffers banner show and click events in memory and merges them into the banner_tracker table in
 * batches. recordBannerEvent builds a key from the current list name, subtitle, listing id and
 * banner id, and bumps a BannerCount in pendingCounts. Once more than 25 events are pending, it
 * calls flushBannerCounts, which reads each key's stored totals, adds the pending ones and updates
 * or inserts the row. release flushes first and then hands off to DbSession's reference counting,
 * so acquire must have set up the helper before any event is recorded.
 */
package com.nortetec.elist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class BannerTracker extends DbSession {
	/**
	 * Keyed by the pipe-joined name|subtitle|listingId|bannerId string; entries stay after a flush
	 * with their counters zeroed.
	 */
	HashMap pendingCounts = new HashMap();
	/**
	 * Counts events since the last completed flush, not distinct keys; it is reset only after the
	 * whole loop finishes.
	 */
	int pendingCount = 0;

	private void flushBannerCounts() {

		if (pendingCount <= 0)
			return;

		try {
			
			SQLiteDatabase db = this.db.getWritableDatabase();

			for (Map.Entry<String, BannerCount> kv : (Set<Map.Entry<String, BannerCount>>) pendingCounts.entrySet()) {

				String key = kv.getKey();
				BannerCount value = kv.getValue();

				// Entries already zeroed by an earlier flush are skipped, so only keys with new
				// events touch the database.
				if (value.shown != 0 || value.clicks != 0) {
					boolean exists = false;
					int oldShown = 0;
					int oldClick = 0;

					try {

						Cursor c = db.query("banner_tracker", new String[] { "count_shown", "count_click" }, "listing_code=?", new String[] { key }, null, null, null);
						if (c.moveToNext()) {						
							oldShown = c.getInt(c.getColumnIndex("count_shown"));
							oldClick = c.getInt(c.getColumnIndex("count_click"));
							exists = true;
						}

						try { c.close(); } catch(Exception cle) {;}
					} catch(Exception e) { ; }


					int newShown = oldShown + value.shown;
					int newClick = oldClick + value.clicks;

					try {				
						ContentValues values = new ContentValues();
						values.put("count_shown", newShown);
						values.put("count_click", newClick);

						if(exists)
							db.update("banner_tracker", values, "listing_code=?", new String[] { key });
						else {
							values.put("listing_code", key);
							values.put("listing_phone", value.listingPhone);
							db.insert("banner_tracker", null, values);
						}
						// Counters are cleared only after the write succeeds, so a failed write
						// keeps its counts for a later flush.
						value.shown = value.clicks = 0;
					} catch(Exception e) {
						;
					}
				}
			}

			db.close();
			pendingCount = 0;
		}
		catch(Exception e) {
			;
		}
	}

	@Override
	public final void release() {
		if (pendingCount > 0)
			flushBannerCounts();
		super.release();
	}

	final void recordBannerEvent(ListingRecord listingRecord, int actionView) {
		
		String key = new StringBuilder(String.valueOf(smartlist.getCurrentName()))
		.append("|")
		.append(smartlist.getCurrentSubtitle())
		.append("|")
		.append(listingRecord.listingId)
		.append("|")
		.append(listingRecord.bannerId).toString();

		BannerCount count = (BannerCount)pendingCounts.get(key);
		if(count == null) {
			count = new BannerCount();
			count.listingPhone = listingRecord.listingPhone;					
			pendingCounts.put(key, count);
		}
		
		// action 2 is a click, anything else counts as shown
		if(actionView == 2) {
			count.clicks ++;
		} else
			count.shown ++;
		
		++pendingCount;
		
		// The 26th event since the last flush triggers the write; for example, pendingCount going
		// from 25 to 26 flushes.
		if(pendingCount > 25)
			flushBannerCounts();
	}
}
