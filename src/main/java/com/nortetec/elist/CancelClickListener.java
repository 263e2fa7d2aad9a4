/*
 * Cancel-button handler for the contact edit dialog: a click cancels that dialog.
 */
package com.nortetec.elist;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

	final EditContactDialog dialog;

	CancelClickListener(EditContactDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.cancel();
	}
}
