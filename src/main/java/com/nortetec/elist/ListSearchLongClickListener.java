/*
 * Long-press hint for the search control: shows the search label as a toast and returns true to
 * consume the press.
 */
package com.nortetec.elist;

import android.view.View;

final class ListSearchLongClickListener
	implements android.view.View.OnLongClickListener
{

	final ActivityList list;
	
	ListSearchLongClickListener(ActivityList activitylist)
	{
		list = activitylist;
	}

	@Override
	public final boolean onLongClick(View view)
	{
		list.showToast(list.getResources().getString(R.string.search));
		return true;
	}
	
}
