/*
 * Shares a fixed message with every contact in the picker's list on a background thread, showing a
 * progress dialog while it runs. For each contact it takes the value chosen in its spinner and
 * either skips it, e-mails it through the picker, or texts its digits. It then saves a new sharing
 * hash when that hash differs from the contact's stored one. After the loop it saves the sent
 * state and finishes sending. The UI thread then reports how many e-mails failed and closes the
 * picker.
 */
package com.nortetec.elist;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

final class SendMessagesTask extends AsyncTask {

	ProgressDialog progressDialog;
	final ActivityContactPicker picker;
	int unsent;

	private Void sendMessages() {

		int count = picker.listView.getCount();
		String smsMessage = picker.getString(R.string.share_message);
		String emailMessage = picker.getString(R.string.share_message);
		String emailSubject = picker.getString(R.string.share_message_title);

		// An empty password means no SMTP login, so e-mail entries are passed over; any non-IO
		// send error also turns e-mail off for the rest of the loop.
		boolean smtpUnavailable = picker.password.length() == 0;

		for(int i = 0; i < count; i++) {

			Contact contact = (Contact)picker.listView.getItemAtPosition(i);
			String selectedNumber = ((LabeledValue)contact.adapter.getItem(contact.adapter.getSelected())).value;
			int hashcode =((LabeledValue)contact.adapter.getItem(contact.adapter.getSelected())).value.hashCode();
			// Values starting with "Do not" or "On " are logged and skipped without sending
			// anything.
			if(selectedNumber.startsWith("Do not") || selectedNumber.startsWith("On ")) {
				Log.i("CONTACT_PICKER",new StringBuilder(String.valueOf(contact.name)).append(": Skipping").toString());
			} else if(ActivityDatabases.isEmailAddress(selectedNumber)) {
				String email = selectedNumber;					
				if(!smtpUnavailable) {
					Log.i("CONTACT_PICKER", new StringBuilder(String.valueOf(contact.name)).append(": ").append(email).toString());

					try {
						picker.sendEmail(email, email, emailSubject, emailMessage);
						// A hash of -1 marks the contact as sent; a skipped or failed contact
						// keeps the hash code of its chosen value.
						hashcode = -1;						
					} catch(IOException e) {
						unsent++;
					} catch(Exception e) {
						smtpUnavailable = true;
					}						
				}					
			}
			else
			{
				// Non-digits are stripped; for example, "(12) 345-6" becomes "123456". Results of
				// three digits or fewer are not texted.
				String phoneDigits = selectedNumber.replaceAll("[^\\d]", "");														
				if(phoneDigits.length() > 3) {
					Log.i("CONTACT_PICKER",new StringBuilder(String.valueOf(contact.name)).append(": ").append(selectedNumber).toString());
					ActivityContactPicker.sendSms(phoneDigits, smsMessage);
					hashcode = -1;
				}
			}

			// Saving only on change avoids a write for contacts whose stored hash already matches.
			if(contact.hash != hashcode)
            {
                ActivityContactPicker.saveSharing(picker, contact.id, hashcode);
            }
		}

		ActivityContactPicker.saveSentState(picker);
        ActivityContactPicker.finishSending(picker);

        return null;
	}

	SendMessagesTask(ActivityContactPicker activitycontactpicker)
		  {
			super();
		        picker = activitycontactpicker;
		  }

	protected final Object doInBackground(Object aobj[]) {

		return sendMessages();
	}

	protected final void onCancelled() {
		progressDialog.dismiss();
		picker.finish();
		super.onCancelled();
	}

	protected final void onPostExecute(Object obj) {
		progressDialog.dismiss();
		if(unsent > 0) Toast.makeText(picker, unsent + " e-mail messages could not be sent", Toast.LENGTH_LONG).show();
		picker.finish();
	}

	protected final void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(picker, "Share", "Sending messages. Please wait...", false);
	}

	protected final void onProgressUpdate(Object aobj[]){}
}
