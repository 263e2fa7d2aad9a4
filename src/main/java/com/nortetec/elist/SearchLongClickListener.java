/*
 * Long-pressing a view shows the search string resource as a toast.
 */
package com.nortetec.elist;

import android.view.View;

final class SearchLongClickListener
	implements android.view.View.OnLongClickListener
{

	final ActivityHome home;
	
	SearchLongClickListener(ActivityHome activityhome)
	{
		home = activityhome;
	}

	@Override
	public final boolean onLongClick(View view)
	{
		home.showToast(home.getResources().getString(R.string.search));
		// True consumes the long press, so no click follows it.
		return true;
	}
}
