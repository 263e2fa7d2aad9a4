/*
 * Dialog button handler that removes the list entry at the position captured when the dialog was
 * built, then redraws the home list.
 */
package com.nortetec.elist;

import android.content.DialogInterface;

final class HomeDialogClickListener
	implements DialogInterface.OnClickListener
{

	final ActivityHome home;
	private final int position;
	
	HomeDialogClickListener(ActivityHome activityhome, int i)
	{
		home = activityhome;
		position = i;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		smartlist.removeItem(home, position);
		home.listView.invalidateViews();
	}
}
