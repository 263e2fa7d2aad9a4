package com.nortetec.elist;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nortetec.elist.view.ActivityView;

/**
 * Lists search results. Each new search replaces the adapter and cancels the previous one.
 */
public class ActivitySearch extends SherlockListActivity {
	
	int searchType;
	
	/**
	 * Intents other than ACTION_SEARCH are ignored.
	 */
	private void runSearch(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			
			//Make sure we received the proper information.
			String query = intent.getStringExtra(SearchManager.QUERY);

			// App data is read from getIntent(), not from the parameter. onNewIntent calls
			// setIntent first so both refer to the same intent.
			Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
			
			// 1 applies only when there is no app data. If the bundle lacks the key, getInt gives
			// 0.
			searchType = 1;
			if (appData != null) {
				searchType = appData.getInt("SearchTypeKey");
			}
			
			SearchAdapter oldSearch = (SearchAdapter)this.getListAdapter();
			if (oldSearch != null) {
				oldSearch.cancelSearch();
			}
			// Build and assign SearchAdapter to our ListView
			SearchAdapter adapter = new SearchAdapter(this);
			// The old search is cancelled before it is replaced, so its results stop arriving.
			this.setListAdapter(adapter);
				
			//Start the process of searching for the word.
			adapter.startSearch(query);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		// Window features must be requested before super.onCreate sets up the content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);

		super.onCreate(icicle);
		
		// Get the intent, verify the action and get the query
		Intent intent = getIntent();
		runSearch(intent);
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		
		SearchAdapter adapter = (SearchAdapter)getListAdapter();
	    // Cancel any pending search for this search type
		if (( adapter != null) && (searchType == 3)){
			adapter.cancelSearch();
		}
		
		//Get the item that was clicked on.
		SearchResult result = (SearchResult)listView.getItemAtPosition(position);
		
		//Select the list entry of the clicked result.
		smartlist.selectEntry(result.listIndex, false);
		Intent intent = new Intent(this, ActivityView.class);

		// SINGLE_TOP reuses an ActivityView already on top instead of stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		//Pass along the ID to show.
		intent.putExtra("ID", result.listingId);
		
		// Do not show the expiration
		intent.putExtra("SHOWEXPIRATION", false);

		startActivity(intent);
	}
	@Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        runSearch(intent);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancel all pending search threads.
		SearchAdapter adapter = (SearchAdapter)this.getListAdapter();
		// Stops background search work once the screen is no longer visible.
		if ( adapter != null) {
			adapter.cancelSearch();
		}
	}

}
