/*
 * Background thread that sends one correction or new listing to the server. It holds the field
 * texts already read from the form, so it never reads the dialog's EditText views. It calls the
 * dialog's sendCorrection and then closes the progress dialog. It dismisses the edit dialog only
 * on success, and finally posts a CorrectionResultRunnable to the owner activity's UI thread to
 * report the outcome.
 */
package com.nortetec.elist;

import android.app.ProgressDialog;

final class CorrectionSendThread extends Thread {
	
	final SubmitClickListener submit;
	private final Listing listing;
	private final String correctionInfo;
	private final String lastNameStr;
	private final String firstNameStr;
	private final String spouseNameStr;
	private final String addressStr;
	private final String phoneStr;
	private final String phone2Str;
	private final String commentStr;
	private final ProgressDialog progressDialog;

	CorrectionSendThread(SubmitClickListener submit, Listing listing,
			String correctionInfo, String lastNameStr, String firstNameStr,
			String spouseNameStr, String addressStr, String phoneStr,
			String phone2Str, String commentStr, ProgressDialog progressDialog) {
		this.submit = submit;
		this.listing = listing;
		this.correctionInfo = correctionInfo;
		this.lastNameStr = lastNameStr;
		this.firstNameStr = firstNameStr;
		this.spouseNameStr = spouseNameStr;
		this.addressStr = addressStr;
		this.phoneStr = phoneStr;
		this.phone2Str = phone2Str;
		this.commentStr = commentStr;
		this.progressDialog = progressDialog;
	}

	@Override
	public final void run() {
		// This is a blocking network call, which is why it runs on this thread and not in the
		// click handler on the UI thread.
		Boolean success = submit.dialog.sendCorrection(
				submit.dialog.getContext().getApplicationContext(), listing,
				correctionInfo, lastNameStr, firstNameStr, spouseNameStr,
				addressStr, phoneStr, phone2Str, commentStr);
		progressDialog.cancel();
		if (success) {
			submit.dialog.dismiss();
		}
		submit.dialog
				.getOwnerActivity()
				.runOnUiThread(new CorrectionResultRunnable(this, success));
	}
}
