/*
 * Restarts the list activity in yellow-pages mode by passing true as the yellow-pages flag.
 */
package com.nortetec.elist;

import android.view.View;

final class ListYellowClickListener
	implements View.OnClickListener
{

	final ActivityList list;
	
	ListYellowClickListener(ActivityList activitylist)
	{
		list = activitylist;
	}

	@Override
	public final void onClick(View view)
	{
		list.restartActivity(true);
	}
	
}
