/*
 * Shows a toast with the outcome of a correction send. It is posted to the UI thread by
 * CorrectionSendThread once the post finishes, and it reaches a context through the parent
 * thread's submit listener and its dialog.
 */
package com.nortetec.elist;

import android.widget.Toast;

final class CorrectionResultRunnable implements Runnable {
	
	final CorrectionSendThread parent;
	private final Boolean success;

	CorrectionResultRunnable(CorrectionSendThread parent, Boolean success) {
		this.parent = parent;
		this.success = success;
	}

	@Override
	public final void run() {
		if (success) {
			Toast
					.makeText(
							parent.submit.dialog.getContext(),
							"Listing information sent. It will be incorporated in the next release. Thank you.",
							Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(parent.submit.dialog.getContext(),
					"Failed to send data. Please try again later.",
					Toast.LENGTH_LONG).show();
		}
	}
}
