/*
 * Clears the picker's user name and password to empty strings, then closes the dialog and asks the
 * picker to refresh its login state.
 */
package com.nortetec.elist;

import android.app.Dialog;
import android.view.View;

final class LogoutClickListener implements android.view.View.OnClickListener {

	private final Dialog dialog;
	final ActivityContactPicker picker;

	LogoutClickListener(ActivityContactPicker activitycontactpicker, Dialog dialog1) {		
		picker = activitycontactpicker;
		dialog = dialog1;
	}

	public final void onClick(View view)
	{
		picker.password = "";
		picker.userName = "";
		dialog.dismiss();
		picker.updateLoginState();
	}
}
