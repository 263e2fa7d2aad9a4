/*
 * Starts the home activity's search when the attached view is clicked.
 */
package com.nortetec.elist;

import android.view.View;

final class HomeSearchClickListener
	implements View.OnClickListener
{
	final ActivityHome home;
	
	HomeSearchClickListener(ActivityHome activityhome)
	{
		home = activityhome;
	}

	@Override
	public final void onClick(View view)
	{
		home.onSearchRequested();
	}
}
