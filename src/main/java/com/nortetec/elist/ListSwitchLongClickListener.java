/*
 * Long-press hint for the white/yellow switch. The toast names the mode not currently shown:
 * switch to white while yellow pages are active, switch to yellow otherwise.
 */
package com.nortetec.elist;

import android.view.View;

final class ListSwitchLongClickListener
	implements android.view.View.OnLongClickListener
{

	final ActivityList list;
	
	ListSwitchLongClickListener(ActivityList activitylist)
	{
		list = activitylist;
	}

	@Override
	public final boolean onLongClick(View view)
	{
		String switchmode = list.getResources().getString(R.string.switch_to_white);
		if (!list.yellowPages)
		{
			switchmode = list.getResources().getString(R.string.switch_to_yellow);
		}
		list.showToast(switchmode);
		return true;
	}
	
}
