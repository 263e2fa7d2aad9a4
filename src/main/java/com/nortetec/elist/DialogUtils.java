package com.nortetec.elist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The app's simple dialogs.
 */
final class DialogUtils
{
	/**
	 * Only static methods; no instances.
	 */
	private DialogUtils()
	{
	}

	/**
	 * Shows the disclosure. When it must be agreed to, it has Accept (the listener) and Decline
	 * (finishes the activity) and cannot be cancelled; otherwise it only has OK.
	 */
	static void showDisclosure(final Activity activity, DialogInterface.OnClickListener listener, boolean mustAgree)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.disclosure_title);
		builder.setMessage(R.string.disclosure_message);
		if (mustAgree)
		{
			// Not cancellable, so back cannot skip the choice.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.disclosure_accept, listener);
			builder.setNegativeButton(R.string.disclosure_decline, new FinishActivityListener(activity));
		}
		else
		{
			builder.setPositiveButton(android.R.string.ok, listener);
		}
		builder.create().show();
	}

	static void showHelp(Activity activity, String title, String message, String button)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(title);
		builder.setMessage(message);
		// No listener: the button only closes the dialog.
		builder.setPositiveButton(button, null);
		builder.create().show();
	}

	static void showMessage(Activity activity, String title, String message, String button)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(button, null);
		builder.create().show();
	}

	/**
	 * Declining the disclosure closes the app.
	 */
	static final class FinishActivityListener implements DialogInterface.OnClickListener
	{
		final Activity activity;

		FinishActivityListener(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which)
		{
			activity.finish();
		}
	}
}
