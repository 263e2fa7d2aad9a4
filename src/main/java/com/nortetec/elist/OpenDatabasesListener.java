package com.nortetec.elist;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Opens the download screen: "Yes" of the no-database prompt and "Check for Updates" of the
 * directory's info dialog.
 */
final class OpenDatabasesListener
	implements DialogInterface.OnClickListener
{

	final ActivityHome home;
	
	OpenDatabasesListener(ActivityHome activityhome)
	{
		home = activityhome;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		home.startActivity(new Intent(home.getApplicationContext(), ActivityDatabases.class));
		// Home finishes so back from the download screen does not return to it.
		// ActivityDatabases.onBackPressed starts a new home screen.
		ActivityHome.currentListName = "EDIT";
		home.finish();
	}
}
