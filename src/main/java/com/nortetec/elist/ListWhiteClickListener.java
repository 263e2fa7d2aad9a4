/*
 * Restarts the list activity in white-pages mode by passing false as the yellow-pages flag.
 */
package com.nortetec.elist;

import android.view.View;

final class ListWhiteClickListener
	implements View.OnClickListener
{

	final ActivityList list;
	
	ListWhiteClickListener(ActivityList activitylist)
	{
		list = activitylist;
	}

	@Override
	public final void onClick(View view)
	{
		list.restartActivity(false);
	}
	
}
