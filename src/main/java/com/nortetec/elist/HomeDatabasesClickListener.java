/*
 * Opens the databases screen from the home activity, sets the shared static list name to "EDIT",
 * and finishes the home activity so back does not return to it.
 */
package com.nortetec.elist;

import android.content.Intent;
import android.view.View;

final class HomeDatabasesClickListener
	implements View.OnClickListener
{
	final ActivityHome home;
	
	HomeDatabasesClickListener(ActivityHome activityhome)
	{
		home = activityhome;
	}

	@Override
	public final void onClick(View view)
	{
		Intent intent = new Intent(home.getApplicationContext(), ActivityDatabases.class);
		home.startActivity(intent);
		ActivityHome.currentListName = "EDIT";
		home.finish();
	}
}
