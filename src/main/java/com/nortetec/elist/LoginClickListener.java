/*
 * Handles the login button of a credentials dialog. It checks the typed user name and password by
 * opening an authenticated SMTP connection, and on success stores them on the picker. It then
 * encrypts the picker's current credentials with picker.key and saves them through smartlist, and
 * closes the SMTP connection. Only when validation succeeded does it dismiss the dialog and
 * refresh the picker's login state.
 */
package com.nortetec.elist;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.http.auth.InvalidCredentialsException;

final class LoginClickListener implements android.view.View.OnClickListener {

	private final EditText userField;
	private final EditText passField;
	private final Dialog dialog;
    final ActivityContactPicker picker;

    LoginClickListener(ActivityContactPicker activitycontactpicker, EditText edittext, EditText edittext1, Dialog dialog1)
	{	
        picker = activitycontactpicker;
		userField = edittext;
		passField = edittext1;
		dialog = dialog1;
	}

	public final void onClick(View view) {
		
		boolean success = true;

		AuthenticatingSMTPClient smtpClient = null;
		try {

			Toast.makeText(view.getContext(), "Validating username/password", Toast.LENGTH_SHORT).show();

			String userName = userField.getText().toString();
			String password = passField.getText().toString();
			// A name shorter than 3 characters or an empty password fails without contacting the
			// server, through the same catch as a rejected login.
			if(userName.length() >= 3 && password.length() > 0) {

				smtpClient = ActivityContactPicker.openSmtp("smtp.gmail.com", userName, password);

				picker.userName = userName;
				picker.password = password;
			} else
				throw new InvalidCredentialsException("Invalid UserName/Password");

		} catch (Exception e) {
			success = false;
			Toast.makeText(view.getContext(), "Invalid username/password", Toast.LENGTH_LONG).show();
		}
		
		// The picker's stored values are saved even after a failed attempt, so a rejected entry
		// re-saves whatever credentials the picker already held.
		try {
		smartlist.setLoginCredentials(
		        CipherUtil.encrypt(picker.key, picker.userName), 
		        CipherUtil.encrypt(picker.key, picker.password),
				picker.getApplicationContext());
		}catch (Exception e) {
			;
		}


		try {
			smtpClient.logout();
			smtpClient.disconnect();
		} catch(Exception e) {
		;
		}

		if(success) {			
			this.dialog.dismiss();
			picker.updateLoginState();
		}
	}

}
