/*
 * Submit-button handler for the contact edit dialog. It reads every form field and compares each
 * one with the listing's values and the dialog's stored address. If anything differs or the
 * comment is not empty, it starts a CorrectionSendThread behind a progress dialog. Otherwise it
 * shows a "No changes made" toast and closes the dialog.
 */
package com.nortetec.elist;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

final class SubmitClickListener implements View.OnClickListener {

	final EditContactDialog dialog;
	private final boolean isNew;
	private final Listing listing;
	private final EditText lastName;
	private final EditText firstName;
	private final EditText spouseName;
	private final EditText address;
	private final EditText phone;
	private final EditText phone2;
	private final EditText comment;

	SubmitClickListener(EditContactDialog dialog, boolean isNew,
			Listing listing, EditText lastName, EditText firstName,
			EditText spouseName, EditText address, EditText phone,
			EditText phone2, EditText comment) {
		this.dialog = dialog;
		this.isNew = isNew;
		this.listing = listing;
		this.lastName = lastName;
		this.firstName = firstName;
		this.spouseName = spouseName;
		this.address = address;
		this.phone = phone;
		this.phone2 = phone2;
		this.comment = comment;
	}

	@Override
	public final void onClick(View v) {
		// A new listing sends -1 as its id. For example, list name A, subtitle B and listing id 42
		// give A|B|42.
		int index = (this.isNew ? -1 : listing.id);
		String correctionInfo = smartlist.getCurrentName() + "|"
				+ smartlist.getCurrentSubtitle() + "|" + index;
		String lastNameStr = lastName.getText().toString();
		String firstNameStr = firstName.getText().toString();
		String spouseNameStr = spouseName.getText().toString();
		String addressStr = address.getText().toString();
		String phoneStr = phone.getText().toString();
		String phone2Str = phone2.getText().toString();
		// The text is copied out here, on the UI thread, so the send thread works only with plain
		// strings.
		String commentStr = comment.getText().toString();

		if (!lastNameStr.equals(listing.lastName)
				|| !firstNameStr.equals(listing.firstName)
				|| !spouseNameStr.equals(listing.spouseName)
				|| !addressStr.equals(dialog.address)
				|| !phoneStr.equals(listing.phone)
				|| !phone2Str.equals(listing.phone2)
				|| !commentStr.equals("")) {
			// This indeterminate progress dialog is cancelled by the send thread once the post
			// returns.
			final ProgressDialog progressDialog = ProgressDialog.show(
					dialog.getContext(), "Sending",
					"Sending Listing Information. Please wait...", true);
			new CorrectionSendThread(this, listing, correctionInfo,
					lastNameStr, firstNameStr, spouseNameStr, addressStr,
					phoneStr, phone2Str, commentStr, progressDialog).start();
		} else {
			Toast.makeText(dialog.getContext(), "No changes made.",
					Toast.LENGTH_SHORT).show();
			dialog.dismiss();
		}
	}
}
