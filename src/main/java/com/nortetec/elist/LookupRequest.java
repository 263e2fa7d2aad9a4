/*
 * Receives search progress from LookupHandler on the thread that created it and forwards it to a
 * ContactsAdapter: 1 adds the item at arg1, 11 clears, 2 and 12 refresh, and 99 resets. With a
 * null callback each message is ignored.
 */
package com.nortetec.elist;

import android.os.Handler;
import android.os.Message;

final class LookupRequest extends Handler {
	protected ContactsAdapter callback;

	LookupRequest(ContactsAdapter callback) {
		this.callback = callback;
	}

	@Override
	public final void handleMessage(Message msg) {

		if (msg.what == 1) {
			if (this.callback != null) {
				this.callback.addItems(msg.arg1);
			}
		} else if (msg.what == 11) {
			// clear items
			if (this.callback != null) {
				this.callback.clearItems();
			}
		} else if (msg.what == 2) {
			if (this.callback != null) {
				this.callback.refresh();
			}
		} else if (msg.what == 12) {
			// refresh
			if (this.callback != null) {
				this.callback.refresh();
			}
		} else if (msg.what == 99) {
			if (this.callback != null) {
				this.callback.reset();
			}
		}
	}
}
