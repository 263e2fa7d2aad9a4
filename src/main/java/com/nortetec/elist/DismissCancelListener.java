/*
 * A dialog button listener that closes its dialog, then finishes the home screen activity.
 */
package com.nortetec.elist;

import android.content.DialogInterface;

final class DismissCancelListener
	implements DialogInterface.OnClickListener
{

	final ActivityHome home;
	
	DismissCancelListener(ActivityHome activityhome)
	{
		home = activityhome;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// Dismissing first keeps the dialog from outliving the finished activity's window.
		dialoginterface.dismiss();
		home.finish();
	}
}
