/*
 * A dialog button listener that cancels the dialog its button belongs to, rather than only
 * dismissing it.
 */
package com.nortetec.elist;

import android.content.DialogInterface;

final class CancelDialogListener
	implements DialogInterface.OnClickListener
{

	final ActivityHome home;
	
	CancelDialogListener(ActivityHome activityhome)
	{
		home = activityhome;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialoginterface.cancel();
	}
}
