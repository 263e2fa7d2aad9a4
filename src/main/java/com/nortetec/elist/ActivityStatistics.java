/*
 * Builds a statistics screen in code: a bold title with the current list's name, a scrolling
 * column of label and value rows filled from readStatistic, and a Done button. statisticsStore is
 * opened in onCreate, closed in onStop and reopened in onStart, with justCreated stopping a second
 * open on the first start. Saving and restoring instance state is handed to the store.
 */
package com.nortetec.elist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class ActivityStatistics extends SherlockActivity {
	/**
	 * True only between onCreate and the first onStart, since onCreate has already opened the
	 * store.
	 */
	private boolean justCreated;
	ListingDatabase statisticsStore;
	
	/**
	 * The label has weight 3, so it takes the spare width and pushes the value to the right edge;
	 * bold is used for total rows.
	 */
	private static LinearLayout createRow(Context context, String title, String text, boolean bold) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView rowText = new TextView(context);
		rowText.setPadding(10, 5, 1, 5);
		rowText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 3f));
		rowText.setText(title);
		
		TextView statistic = new TextView(context);
		statistic.setPadding(1, 5, 3, 5);
		statistic.setText(text);
		
		if (bold) {
			rowText.setTypeface(Typeface.create(rowText.getTypeface(), Typeface.BOLD));			
			statistic.setTypeface(Typeface.create(statistic.getTypeface(), Typeface.BOLD));			
		}
		
		row.addView(rowText);
		row.addView(statistic);
		return row;
	}

	
	static void launch(Context context) {
		context.startActivity(new Intent(context, ActivityStatistics.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		smartlist.ensureLoaded(this);
		// Requires ensureLoaded above, which prepares smartlist before the current entry is read.
		statisticsStore = smartlist.loadCurrentEntry(getApplicationContext());
		
		justCreated = true;
		
		statisticsStore.open(this);

		setTitle("Statistics");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView (this);
		String cityName = smartlist.getCurrentTitle();
		title.setText(cityName);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		title.setTypeface(Typeface.create(title.getTypeface(), Typeface.BOLD));
		title.setPadding(0, 4, 0, 8);
		LayoutParams fillWrap = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		title.setLayoutParams(fillWrap);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(title);
		
		LinearLayout list = new LinearLayout(this);
		
		list.setOrientation(LinearLayout.VERTICAL);
		
		// This one list name shows only the total row; every other list gets the type breakdown,
		// the total, a spacer, four unique-name counts and a second spacer.
		if (smartlist.getCurrentName().equals("hatzolah-medical")) {
			//add the number of records value row.
			list.addView(createRow(this, "Total records:", Integer.toString(statisticsStore.readStatistic(1)), true));
		}
		else {
			list.setOrientation(LinearLayout.VERTICAL);
			
			//add the number of records value rows.
			list.addView(createRow(this, "Residential records:", Integer.toString(statisticsStore.readStatistic(5)), false));
			list.addView(createRow(this, "Commercial records:", Integer.toString(statisticsStore.readStatistic(3)), false));
			list.addView(createRow(this, "Mosdos records:", Integer.toString(statisticsStore.readStatistic(4)), false));
			list.addView(createRow(this, "Shuls records:", Integer.toString(statisticsStore.readStatistic(6)), false));
	
			list.addView(createRow(this, "Total records:", Integer.toString(statisticsStore.readStatistic(1)), true));
	
			// A 10-pixel empty view separates the record counts from the unique-name counts.
			LinearLayout spacer = new LinearLayout(this);
			LayoutParams spacerParams = new LayoutParams(LayoutParams.FILL_PARENT, 10);
			spacer.setLayoutParams(spacerParams);
			list.addView(spacer);
	
			list.addView(createRow(this, "Unique Last Names:", Integer.toString(statisticsStore.readStatistic(18)), false));
			list.addView(createRow(this, "Unique First Names:", Integer.toString(statisticsStore.readStatistic(19)), false));
			list.addView(createRow(this, "Unique Spouse Names:", Integer.toString(statisticsStore.readStatistic(20)), false));
			list.addView(createRow(this, "Unique Street Names:", Integer.toString(statisticsStore.readStatistic(21)), false));
			
			LinearLayout spacer2 = new LinearLayout(this);
			spacerParams = new LayoutParams(LayoutParams.FILL_PARENT, 10);
			spacer2.setLayoutParams(spacerParams);
			list.addView(spacer2);
		}

		// The layout params set here are replaced by buttonLayout below, so only those margins and
		// that gravity apply.
		Button done = new Button(this);
		done.setText("Done");
		done.setLayoutParams(fillWrap);
		done.setOnClickListener(new StatisticsCloseListener(this));
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		buttonLayout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		buttonLayout.setMargins(30, 1, 30, 1);
		done.setLayoutParams(buttonLayout);

		ScrollView scroll = new ScrollView(this);
		// Weight 99 gives the scroll view the leftover height, keeping Done at the bottom however
		// long the list is.
		LayoutParams mainParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 99f);
		scroll.setLayoutParams(mainParams);
		scroll.addView(list);

		layout.addView(scroll);
		layout.addView(done);
		setContentView(layout);
	    // The action bar is set up after setContentView.
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return false;
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The store restores after the base class so the view state is back first.
		statisticsStore.restoreState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		statisticsStore.saveState(outState);
	}

	@Override
	protected void onStart() {
		// Skips the open on the first start because onCreate already opened the store; every later
		// start reopens what onStop closed.
		if (!justCreated) statisticsStore.open(this);
		justCreated = false;
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Closed on every stop and paired with the reopen in onStart.
		statisticsStore.close(this);
	}

}
