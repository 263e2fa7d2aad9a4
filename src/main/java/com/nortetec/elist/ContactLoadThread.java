/*
 * When started, runs ActivityContactPicker.reportStats with the given context off the calling
 * thread.
 */
package com.nortetec.elist;

import android.content.Context;

final class ContactLoadThread  extends Thread {
	private final Context context;

	ContactLoadThread(Context context)
    {
        super();
		this.context = context;
    }

    public final void run()
    {
        ActivityContactPicker.reportStats(context);
    }
}
