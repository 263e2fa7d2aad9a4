package com.nortetec.elist;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * "Later": stores the chosen address of every listed contact, then closes the picker.
 */
final class ContactPickerTask extends AsyncTask {

	private final ProgressDialog dialog;
	final ActivityContactPicker picker;

	ContactPickerTask(ActivityContactPicker activitycontactpicker, ProgressDialog progressdialog) {
		super();
		picker = activitycontactpicker;
		dialog = progressdialog;
	}

	/**
	 * Saving runs off the UI thread.
	 */
	protected final Object doInBackground(Object aobj[]) {
		picker.saveSelections();
		return null;
	}

	/**
	 * Runs on the UI thread only after saving, so the picker closes with every selection stored.
	 */
	protected final void onPostExecute(Object obj) {
		dialog.dismiss();
		picker.finish();
	}
}
