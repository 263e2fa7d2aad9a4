/*
 * Runs incremental listing searches on the looper it was given and reports to a LookupRequest
 * handler. Message 1 sets that responder and must come before any query; message 2 clears the
 * results and walks the index for entries that start with the query, sending each match's offset
 * as it is found. Message 3 stops the walk between matches, and message 99 quits the looper.
 */
package com.nortetec.elist;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class LookupHandler extends Handler {

	ListingDatabase database;

	LookupHandler(Looper looper, ListingDatabase database) {
		super(looper);
		this.database = database;
	}

	protected LookupRequest responder;
	protected String query = "";


	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 1) {
			this.responder = (LookupRequest) msg.obj;
		} else if (msg.what == 2) {
			this.query = (String) msg.obj;

			if (this.query.length() != 0) {
				Message message = this.responder.obtainMessage(11);
				this.responder.sendMessage(message);

				// A one-element array lets scanIndex move the offset in place; it carries over
				// between passes so each pass resumes after the previous match.
				int[] offsets = new int[]{0};

				// The walk stays inside this handleMessage call, so a stop must be queued as
				// message 3 while it runs, and a new query sent meanwhile waits until the walk
				// ends.
				while (!this.hasMessages(3)) {
					String query = this.query;
					boolean singleRange = false;

					boolean refinedFound1st;
					boolean refinedFound2nd;

					int qlen = query.length();
					// findLetterRange narrows {0, 65535} to the index range for its text and
					// reports whether one was found; the pair is reset before the second lookup.
					int[] tempResults = {0, 65535};
					refinedFound1st = this.database.findLetterRange(query, tempResults);
					int refinedStart1st = tempResults[0];
					int refinedEnd1st = tempResults[1];
					tempResults[0] = 0;
					tempResults[1] = 65535;

					int refinedStart2nd;
					int refinedEnd2nd;


					// The second range comes from the query minus its first character, as "bake"
					// gives "ake"; a one-letter query has no second range.
					if (qlen > 1) {
						String query2nd = query.substring(1);
						refinedFound2nd = this.database.findLetterRange(query2nd, tempResults);
						refinedStart2nd = tempResults[0];
						refinedEnd2nd = tempResults[1];
					} else {
						refinedFound2nd = false;
						refinedStart2nd = 0;
						refinedEnd2nd = 65535;
					}

					boolean found;
					// search the found range(s), the lower one first; a single found range is used for both
					if (refinedFound1st || refinedFound2nd) {
						if (!refinedFound2nd) {
							singleRange = true;
						} else if (!refinedFound1st) {
							refinedStart1st = refinedStart2nd;
							singleRange = true;
							refinedEnd1st = refinedEnd2nd;
						} else if (refinedStart2nd < refinedStart1st) {
							int swap = refinedEnd1st;
							refinedEnd1st = refinedEnd2nd;
							refinedEnd2nd = swap;

							swap = refinedStart1st;
							refinedStart1st = refinedStart2nd;
							refinedStart2nd = swap;
						}
						if (singleRange) {
							refinedEnd2nd = refinedEnd1st;
							refinedStart2nd = refinedStart1st;
						}

						// j counts matches of the full query, so the inner loop ends at the first
						// matching entry or when the scan passes the end of the second range.
						int j = 0;
						int scanFlag = 0;
						do {
							int offset = offsets[0];
							if (offset > refinedEnd2nd) {
								found = false;
								break;
							}
							// With ranges 10 to 20 and 40 to 50, an offset of 5 becomes 9 and an
							// offset of 25 becomes 39.
							if (offset < refinedStart1st) {
								offset = refinedStart1st - 1;
							}
							// skip the gap between the two ranges
							if ((offset < refinedStart2nd) && (offset > refinedEnd1st)) {
								offset = refinedStart2nd - 1;
							}
							offsets[0] = offset;

							// scanFlag is 0 only on the first scan of each pass and 1 after it;
							// any nonzero return from scanIndex ends the search as not found.
							found = this.database.scanIndex(offsets, scanFlag, (short) 1) == 0;

							if (!found) {
								break;
							}
							if (this.database.matchesPrefix(offsets[0], query)) {
								j++;
							}
							if (scanFlag == 0) {
								scanFlag = 1;
							}
						} while (j != 1);
					} else {
						found = false;
					}

					if (!found) {
						message = this.responder.obtainMessage(12);
						this.responder.sendMessage(message);
						break;
					}

					// arg1 carries the matched offset; a refresh is queued only when none is
					// pending, so a burst of matches causes fewer redraws.
					message = this.responder.obtainMessage(1, offsets[0], 0);
					this.responder.sendMessage(message);
					if (!this.responder.hasMessages(2)) {
						message = this.responder.obtainMessage(2);
						this.responder.sendMessage(message);
					}

					// Moving past the match keeps the next pass from finding it again;
					// Thread.yield gives other threads a turn between matches.
					offsets[0] = offsets[0] + 1;
					Thread.yield();
				}
			} else {
				Message message = this.responder.obtainMessage(99);
				this.responder.sendMessage(message);
			}
		} else if (msg.what == 3) {
			// stop request; checked by the search loop
		} else if (msg.what == 99) {
			// Looper.loop returns on this looper's thread and any messages still queued are
			// discarded.
			this.getLooper().quit();
		}


	}
}
