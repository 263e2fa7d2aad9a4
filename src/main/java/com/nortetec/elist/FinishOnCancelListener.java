/*
 * Finishes the home screen activity when its dialog is cancelled, for example by Back.
 */
package com.nortetec.elist;

import android.content.DialogInterface;

final class FinishOnCancelListener
	implements DialogInterface.OnCancelListener
{

	final ActivityHome home;
	
	FinishOnCancelListener(ActivityHome activityhome)
	{
		home = activityhome;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface)
	{
		home.finish();
	}
}
