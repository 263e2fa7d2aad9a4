/*
 * Moves every contact in the picker's list to either its first spinner entry or its last, in a
 * background task. On the UI thread it then flips the button label and reattaches the list
 * adapter. The direction is fixed at construction by whether the button currently reads the
 * select-all string.
 */
package com.nortetec.elist;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Button;

final class SelectAllTask extends AsyncTask {

	private final Button button;
	private final ProgressDialog dialog;
	final boolean allSelected;
	final ActivityContactPicker picker;

	SelectAllTask(ActivityContactPicker activitycontactpicker, Button button1, ProgressDialog progressdialog)	{
		super();
		picker = activitycontactpicker;
		button = button1;
		dialog = progressdialog;
		allSelected = button1.getText().equals(activitycontactpicker.getResources().getString(R.string.select_all));
	}

	protected final Object doInBackground(Object aobj[]) {

		int count = picker.listView.getCount();
		for(int i = 0; i < count; i++) {
			Contact contact = (Contact)picker.listView.getItemAtPosition(i);
			// A contact counts as selected unless its spinner is on its last entry; only contacts
			// in the opposite state are changed.
			boolean isPrevSelected = contact.adapter.getSelected() != contact.adapter.getCount() - 1;
			if(allSelected != isPrevSelected)
				contact.adapter.setSelected(allSelected ? 0 : -1 + contact.adapter.getCount());
		}

		return null;
	}

	protected final void onPostExecute(Object obj) {
		button.setText(allSelected ? R.string.unselect_all : R.string.select_all);
		picker.setListAdapter(picker.getListAdapter());
		dialog.cancel();
	}

	protected final void onProgressUpdate(Object aobj[]) {;}
}
