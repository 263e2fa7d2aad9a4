/*
 * Shows a short "Failed update" toast on the stored context each time it is run as a Runnable.
 */
package com.nortetec.elist;

import android.content.Context;
import android.widget.Toast;

final class FailedUpdateToast implements Runnable{

	private final Context context;

	FailedUpdateToast(Context context){ this.context = context; }

	@Override
	public final void run(){ Toast.makeText(this.context, "Failed update", Toast.LENGTH_SHORT).show(); }
}
