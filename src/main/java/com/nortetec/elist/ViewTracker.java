/*
 * Appends one row to view_tracker for each listing view event. Each row holds a key built from the
 * current list name, subtitle and listing id, the listing phone parsed as a number, the listing
 * level, the event name and the Unix time in seconds. It uses the helper set up by
 * DbSession.acquire, and listings at level 3 are not logged.
 */
package com.nortetec.elist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public final class ViewTracker extends DbSession {

	public final void logViewEvent(Listing listing, String event) {
		if (listing.level == 3)
			return;

		SQLiteDatabase db = null;
		try {
			db = this.db.getWritableDatabase();
		} catch(Exception e) {return;}


		int time = (int)(System.currentTimeMillis() / 1000L);
		String listingCode = new StringBuilder(String.valueOf(smartlist.getCurrentName()))
		.append("|")
		.append(smartlist.getCurrentSubtitle())
		.append("|")
		.append(listing.id)
		.toString();

		// An empty or non-numeric phone is stored as 0.
		long listingPhone = 0L;
		try {
			if (listing.phone.length() > 0)
				listingPhone = Long.parseLong(Listing.normalizeNumber(listing.phone));
		} catch (NumberFormatException numberformatexception) {;}

		try {
			ContentValues values = new ContentValues();
			values.put("listing_code", listingCode);
			values.put("listing_phone", Long.valueOf(listingPhone));
			values.put("listing_category", Byte.valueOf(listing.level));
			values.put("time", Integer.valueOf(time));
			values.put("action", event);

			db.insert("view_tracker", null, values);
			db.close();

		} catch (Exception exception) {;}
	}
}
