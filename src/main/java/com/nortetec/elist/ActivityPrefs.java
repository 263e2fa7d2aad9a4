/*
 * Shows and saves the app's settings: caller-ID options, the vertical position of the caller-ID
 * toast, and two font sizes chosen with seekbars. onCreate copies the "smartlistOptions" shared
 * preferences and the smartlist font sizes into the widgets, and hands the activity to the
 * checkbox and seekbar listeners. onPause reads the widgets back, writes them to the same
 * preferences and to smartlist, then tells CallerIDService to start or reload. Seekbar progress is
 * always the font size minus minSize.
 */
package com.nortetec.elist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class ActivityPrefs extends SherlockActivity{
	

	/**
	 * Each seekbar holds a font size minus minSize, and the text view beside it previews that
	 * size.
	 */
	SeekBar listViewSizeBar;
	SeekBar detailsViewSizeBar;
	TextView listViewSizeText;
	TextView detailsViewSizeText;

	CheckBox callerIdEnableBox;
	CheckBox callerIdNotificationBox;
	CheckBox callerIdPopupBox;
	CheckBox callerIdAddContactBox;
	Spinner callerIdAlignSpinner;
	/**
	 * Holds the caller-ID sub-options and is hidden while caller ID is disabled.
	 */
	LinearLayout callerIdLayout;
	
	/**
	 * Offset between seekbar progress and font size in sp: progress 0 means 8sp, and progress 6
	 * means 14sp.
	 */
	final int minSize = 8;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		boolean enabled;
		
		super.onCreate(savedInstanceState);
		// smartlist must be loaded before its font sizes are read further down.
		smartlist.ensureLoaded(this);
		final SharedPreferences options;
	    setContentView(R.layout.prefs_screen);
	    
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);

	    options = this.getSharedPreferences("smartlistOptions", Context.MODE_PRIVATE);
	    // Every caller-ID flag defaults to true, so before the first save all options show as
	    // enabled.
	    enabled = options.getBoolean("CallerIDEnable", true);
	    final boolean notification = options.getBoolean("CallerIDNotification", true);
	    final boolean popup = options.getBoolean("CallerIDPopup", true);
	    final boolean addToContacts = options.getBoolean("CallerIDAddTempContact", true);
	    // Only the vertical part of the stored gravity picks the spinner row. The default masks to
	    // BOTTOM, which selects row 2.
	    final int toastLocation = options.getInt("CallerIDToastGravity", Gravity.CENTER | Gravity.BOTTOM) & Gravity.VERTICAL_GRAVITY_MASK;
	    // CENTER_VERTICAL selects row 1 and BOTTOM selects row 2. TOP, or any other vertical
	    // value, falls through to row 0.
	    final int selected = toastLocation == Gravity.CENTER_VERTICAL ? 1 : 
	    	toastLocation == Gravity.BOTTOM ? 2 : 0;                                 

	    callerIdLayout = (LinearLayout)findViewById(R.id.layoutCallerID);
	    // Visibility is set from the stored flag here because setChecked below fires the listener
	    // only if it changes the checkbox's state.
	    callerIdLayout.setVisibility(!enabled ? View.GONE : View.VISIBLE);

	    //Set up what happens when the first checkbox on the screen is checked.
	    callerIdEnableBox = (CheckBox)findViewById(R.id.checkBoxCallerIDEnable);
	    // The listener is attached before setChecked, so it also runs when the stored value
	    // differs from the layout's initial check state.
	    callerIdEnableBox.setOnCheckedChangeListener(new PrefsVisibilityListener(this));
	    callerIdEnableBox.setChecked(enabled);
	    
	    callerIdNotificationBox = (CheckBox)findViewById(R.id.checkBoxCallerIDNotification);
	    callerIdNotificationBox.setChecked(notification);

	    callerIdPopupBox = (CheckBox)findViewById(R.id.checkBoxCallerIDPopup);
	    callerIdPopupBox.setChecked(popup);

	    callerIdAddContactBox = (CheckBox)findViewById(R.id.checkBoxCallerIDAddTempContact);
	    callerIdAddContactBox.setChecked(addToContacts);

	    callerIdAlignSpinner = (Spinner)findViewById(R.id.SpinnerCallerIdAllign);
	    callerIdAlignSpinner.setSelection(selected);
	    
	    listViewSizeBar = (SeekBar)findViewById(R.id.SeekbarListViewSize);
	    detailsViewSizeBar = (SeekBar)findViewById(R.id.SeekbarDetailsViewSize);

	    //Set up changed events for seekbars.
	    listViewSizeBar.setOnSeekBarChangeListener(new PrefsFirstSizeListener (this));
	    detailsViewSizeBar.setOnSeekBarChangeListener(new PrefsSecondSizeListener (this));

	    listViewSizeText = (TextView)findViewById(R.id.TextViewListViewSize);
	    detailsViewSizeText = (TextView)findViewById(R.id.TextViewDetailsViewSize);
	    
	    // A stored size of 14 gives progress 6. SeekBar clamps values outside 0..max, so a stored
	    // size below minSize shows as 8.
	    listViewSizeBar.setProgress(smartlist.getListFontSize() - minSize);
	    detailsViewSizeBar.setProgress(smartlist.getViewFontSize() - minSize);
	    
	    // The preview reads the bar back rather than the stored size, so it shows the value after
	    // clamping.
	    int size = listViewSizeBar.getProgress() + minSize;
	    listViewSizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	    listViewSizeText.setText(Integer.toString(size));

	    size = detailsViewSizeBar.getProgress() + minSize;
	    detailsViewSizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	    detailsViewSizeText.setText(Integer.toString(size));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home button behaves like Back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return false;
	}
	
	@Override
	protected void onPause() {
	    final SharedPreferences prefs;
	    // The spinner row is read before super.onPause, and the gravity built from it is what gets
	    // stored.
	    final int toastPosition = callerIdAlignSpinner.getSelectedItemPosition();
	    // Spinner rows 0, 1 and 2 map to TOP, CENTER_VERTICAL and BOTTOM. CENTER_HORIZONTAL is
	    // added, so BOTTOM is saved as the same value as the default read in onCreate.
	    final int gravity = (toastPosition == 1 ? Gravity.CENTER_VERTICAL : 
				toastPosition == 2 ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL;
	    boolean enabledBefore;
	    SharedPreferences.Editor preferences;

	    super.onPause();

	    prefs = this.getSharedPreferences("smartlistOptions", Context.MODE_PRIVATE);

	    //Look at the preferences to see if caller ID was enabled before.
	    enabledBefore = prefs.getBoolean("CallerIDEnable", true);

	    //Save the preferences
	    preferences = prefs.edit();
	    preferences.putBoolean("CallerIDEnable", callerIdEnableBox.isChecked());
	    preferences.putBoolean("CallerIDNotification", callerIdNotificationBox.isChecked());
	    preferences.putBoolean("CallerIDPopup", callerIdPopupBox.isChecked());
	    preferences.putBoolean("CallerIDAddTempContact", callerIdAddContactBox.isChecked());
	    preferences.putInt("CallerIDToastGravity", gravity);
	    // commit writes the values synchronously before the service is told to reload them.
	    preferences.commit();

	    //Save the font sizes
	    smartlist.setListFontSize(listViewSizeBar.getProgress() + minSize, this);
	    smartlist.setViewFontSize(detailsViewSizeBar.getProgress() + minSize, this);

	    // Enabled before and now gives RELOAD; enabled only now gives START; enabled only before
	    // gives RELOAD, so the service sees it switched off; enabled in neither case sends
	    // nothing.
	    if (callerIdEnableBox.isChecked() || enabledBefore) {
	        //If the caller ID was enabled before and now it was disabled, then we still want to send 
	        //an action to the service.
	        CallerIDService.sendAction(getApplicationContext(), enabledBefore ? CallerIDService.ACTION_RELOAD : CallerIDService.ACTION_START);
	    }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
