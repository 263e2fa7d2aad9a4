/*
 * Forwards a click on the attached view to the list activity's search request.
 */
package com.nortetec.elist;

import android.view.View;

final class ListSearchClickListener
	implements View.OnClickListener
{

	final ActivityList list;
	
	ListSearchClickListener(ActivityList activitylist)
	{
		list = activitylist;
	}

	@Override
	public final void onClick(View view)
	{
		list.onSearchRequested();
	}
	
}
