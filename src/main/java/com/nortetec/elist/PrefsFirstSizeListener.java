/*
 * Live preview for the list text-size seek bar. Progress is offset by the activity's minimum size,
 * so with minSize 10 a progress of 4 sets the preview to 14 sp and shows "14".
 */
package com.nortetec.elist;

import android.util.TypedValue;
import android.widget.SeekBar;

final class PrefsFirstSizeListener
	implements android.widget.SeekBar.OnSeekBarChangeListener
{

	final ActivityPrefs prefs;
	
	PrefsFirstSizeListener(ActivityPrefs activityprefs)
	{
		prefs = activityprefs;
	}

	@Override
	public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
	{
		i += prefs.minSize;
        prefs.listViewSizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
        prefs.listViewSizeText.setText((new StringBuilder(String.valueOf(i))).toString());
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekbar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekbar)
	{
	}
	
}
