package com.nortetec.elist;

import android.content.DialogInterface;
import android.content.Intent;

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
		ActivityHome.currentListName = "EDIT";
		home.finish();
	}
}
