package com.nortetec.elist;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * The disclosure's accept: records the agreement and brings up the home screen.
 */
final class ResetDataListener
	implements DialogInterface.OnClickListener
{

	final ActivityHome home;
	
	ResetDataListener(ActivityHome activityhome)
	{
		home = activityhome;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// The agreement is saved before the new home screen starts.
		smartlist.setDisclosureAgreed(1, home);
		home.startActivity(new Intent(home, ActivityHome.class));
		home.finish();
	}
}
