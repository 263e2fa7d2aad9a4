package com.nortetec.elist;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows itself at once and loads the device's contacts into the picker's list on a thread of its
 * own, reporting each contact as progress; it closes when the list is filled.
 */
final class PartnerProgressDialog extends ProgressDialog implements ProgressListener, Runnable {

	final ActivityContactPicker picker;

	PartnerProgressDialog(Context context, ActivityContactPicker picker) {
		super(context);
		this.picker = picker;
		setTitle("Contacts");
		setMessage("Loading contacts. Please wait...");
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Shown before the loading thread starts, so progress always reaches a showing dialog.
		show();
		new Thread(this).start();
	}

	public final void run() {
		ActivityContactPicker.loadContacts(picker.contacts, getContext(), this);
		dismiss();
	}

	public final void onProgress(int progress, int maxProgress) {
		// The maximum is set on every report, so a changing count is followed.
		setMax(maxProgress);
		setProgress(progress);
	}
}
