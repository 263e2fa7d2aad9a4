/*
 * Shows the caller-ID settings layout while the tied checkbox is checked, and removes it from
 * layout with GONE when unchecked.
 */
package com.nortetec.elist;

import android.view.View;
import android.widget.CompoundButton;

final class PrefsVisibilityListener
	implements android.widget.CompoundButton.OnCheckedChangeListener
{

	final ActivityPrefs prefs;
	
	PrefsVisibilityListener(ActivityPrefs activityprefs)
	{
		prefs = activityprefs;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
	{
		prefs.callerIdLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
	}
	
}
