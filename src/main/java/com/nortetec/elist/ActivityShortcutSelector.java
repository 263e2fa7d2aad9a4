package com.nortetec.elist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * Picks a city for a home-screen shortcut, and is also the target that shortcut launches.
 */
public class ActivityShortcutSelector extends SherlockListActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	DatabaseListAdapter cityAdapter;

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.buttonCancel:
			setResult(Activity.RESULT_CANCELED, null);
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		String alias;
		
		super.onCreate(savedInstanceState);
	    smartlist.ensureLoaded(this);
	    cityAdapter = smartlist.getDatabase(getApplicationContext());
		
		//See if we are just following an existing shortcut.
		alias = getIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		// A name extra means this was started from a shortcut built in onItemClick. The work is
		// handed to ActivityHome and no list is shown.
		if (alias != null) {
			ActivityHome.createShortcut(this, alias);
			finish();
			return;
		}

		setContentView(R.layout.listview_cancel);
		
		//Tag the list view.
		getListView().setTag("LIST");
		
		setListAdapter(cityAdapter);
		getListView().setOnItemClickListener(this); 
		setTitle("Select city for shortcut");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {

		Intent.ShortcutIconResource icon;
		Intent shortcut;
		Intent intent;
		
		//Create an intent to return to this activity from the shortcut.
		shortcut = new Intent(this, this.getClass());
		// The shortcut carries the internal name, which is read back in onCreate. The title below
		// is only the launcher label.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, cityAdapter.getName(position));
		shortcut.setAction(Intent.ACTION_MAIN);
		shortcut.addCategory(Intent.CATEGORY_LAUNCHER);

		//Load the icon image.
		icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		
		//Create an intent to return to the desktop.
		intent = new Intent();
		// These three extras are the result format the platform reads when creating a shortcut.
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, cityAdapter.getTitle(position));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		//return the result.
		setResult(Activity.RESULT_OK, intent);

		finish();
	}
}
