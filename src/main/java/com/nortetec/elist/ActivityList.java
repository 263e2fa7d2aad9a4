/*
 * Hosts the fragment that shows the chosen database in white or yellow pages mode, as selected by
 * the intent's yellowPages extra. Callers start it through startList or startWithIndex, which put
 * the mode, start index, jump flag and key code into the intent. handleIntent records the mode,
 * passes the intent to the fragment and keeps the fragment's adapter for range checks. The mode
 * then decides which action bar buttons and menu items appear. Option item handling, the sort
 * order and the filter state belong to the fragment.
 */
package com.nortetec.elist;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.ResourcesCompat;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * <br>
 *
 * This is the Activity for the main list to run through the 
 * business list selected.<br><br>
 *
 */
public class ActivityList extends SherlockFragmentActivity
{
	
    /**
     * Found in onCreate and retained across configuration changes; every use casts it to
     * FragmentList.
     */
    Fragment listFragment;
    
    ImageButton switchButton;
	ImageButton searchButton;
	View actionBarView;
		
	/** if this is yellow pages */
	boolean yellowPages;
	
	/**
	 * Taken from the list view after the fragment has handled the intent. onActivityResult uses
	 * its count as the valid row range.
	 */
	private ContactsAdapter adapter;
	
    private void handleIntent(Intent intent) {
    	
    	// A missing extra means white pages. The mode is set before the menu is built, because
    	// onCreateOptionsMenu reads it.
    	yellowPages  = intent.getBooleanExtra("yellowPages", false);
    	
        ((FragmentList) listFragment).handleIntent(intent);
        adapter = (ContactsAdapter) ((ContactsListView) findViewById(R.id.ListView)).getAdapter();
    }
    
	/**
	 * relaunch to new index
	 */
	static void startWithIndex(SherlockFragmentActivity context, int toIndex)
	{
		 // Always white pages, with the jump flag set so the list opens at toIndex.
		 launch(context, false, toIndex, true);
	}

	/**
	 * launch the white or yellow pages list
	 */
	static void startList(SherlockFragmentActivity context, boolean toyellow)
	{
		 // Starts at index 0 with the jump flag off.
		 launch(context, toyellow, 0, false);

	}
	
	/**
	 * Called for both yellow pages and white pages
	 */
	private static void launch(SherlockFragmentActivity context, boolean toyellow, 
							   int toIndex, boolean jumpTo){

		  Intent listIntent;
		  
		  listIntent = new Intent(context, ActivityList.class);
		  listIntent.putExtra("yellowPages", toyellow);			// yellow or white pages
		  listIntent.putExtra("currentIndex", toIndex);		    // index to show
		  listIntent.putExtra("showView", jumpTo);			   	// whether to jump to the index
		  listIntent.putExtra("keyCode", 0);
		  
		  context.startActivity(listIntent);
	}
    
    /** returns the current list fragment for this section */
    public final Fragment getListFragment(){ return listFragment; }
      
	/**
	 * 
	 * Show a toast on the right below the 'Action Bar View'
	 * 
	 * @param arg the string
	 */
	final void showToast(String arg){
		Toast toast = Toast.makeText(this, arg, Toast.LENGTH_SHORT);
    	// Offsets the toast horizontally by the switch button's right edge plus the action bar
    	// view's right edge, and vertically by the switch button's bottom. switchButton is only
    	// assigned once the options menu has been created.
    	toast.setGravity(Gravity.LEFT|Gravity.TOP, switchButton.getRight()+actionBarView.getRight(),
    																switchButton.getBottom());
    	
    	toast.show();
    }
    
	/**
	 * Restart the activity to create a clean state
	 */
	protected final void restartActivity(boolean adtoContent) {
		
	    Intent intent = new Intent(this, ActivityList.class);	// re-launch activity
	    // Only the mode extra is sent, so the relaunched list carries no index, jump flag or key
	    // code.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra("yellowPages", adtoContent);			// yellow or white pages
	    
	    startActivity(intent);
	}

    
   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Request code 99 uses resultCode as the row to scroll to, and accepts it only when it
    	// lies within the adapter.
    	if ((requestCode == 99) &&  
    		resultCode >= 0 && resultCode < adapter.getCount()) {
    		
    		((FragmentList) listFragment).scrollToPosition(resultCode);
        }
    	super.onActivityResult(requestCode, resultCode, data);
    }
   	
    /**
     * On back pressed, go back to Home Activity.
     */
	@Override
	public void onBackPressed() {
		
		// Back starts a new home activity and finishes this one instead of returning down the
		// stack, so the home screen is rebuilt.
		Intent intent = new Intent(this, ActivityHome.class);
		startActivity(intent);
		finish();
		
	}
	

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);
       
       // ensure in a loaded state.
       smartlist.ensureLoaded(this);
       
       setContentView(R.layout.list_screen);
       // The fragment is declared in the layout, so it exists right after setContentView.
       // Retaining it keeps it across configuration changes.
       listFragment = getSupportFragmentManager().findFragmentById(R.id.list_screen_fragment);
       listFragment.setRetainInstance(true);
       // Must run before the action bar check below, which depends on yellowPages.
       handleIntent(getIntent());

       ActionBar actionBar = this.getSupportActionBar();
       
       actionBar.setDisplayHomeAsUpEnabled(true);

       actionBar.setDisplayOptions(
               ActionBar.DISPLAY_SHOW_CUSTOM
                       | ActionBar.DISPLAY_SHOW_TITLE
                       | ActionBar.DISPLAY_HOME_AS_UP
                       | ActionBar.DISPLAY_SHOW_HOME
                       | ActionBar.DISPLAY_USE_LOGO);

       actionBar.setCustomView(actionBarView =
	       LayoutInflater.from(this).inflate(R.layout.actionbar, null),
	       new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,
	    		   Gravity.RIGHT | Gravity.CENTER_VERTICAL));
	   actionBar.setDisplayShowCustomEnabled(true);
	   
	   setTitle(smartlist.getCurrentTitle());
	       

       View abDivider = findViewById(R.id.actionbar_divider);

	   searchButton = (ImageButton) findViewById(R.id.search);
	   
       // on a wide action bar in the white pages, show the divider and hide the search button
       if(!ResourcesCompat.getResources_getBoolean(this, R.bool.abs__split_action_bar_is_narrow) && !yellowPages)
       {
    	   abDivider.setVisibility(View.VISIBLE);
    	   abDivider.setBackgroundColor(getResources().getColor(R.color.grey));
           searchButton.setVisibility(View.GONE);
           
       }else{

    	   abDivider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    	   searchButton.setVisibility(View.VISIBLE);
           searchButton.setOnClickListener(new ListSearchClickListener(this));

       }
	   
       
    }

	// create dialogs here
   @Override
	protected Dialog onCreateDialog(int id)
	{
		// Only id 2 creates a dialog: a new contact editor with no contact passed. Other ids
		// return null.
		switch(id)
        {
	  		case 2:
	  			
		    	return new EditContactDialog(this, null);
		    	
		}// switch

		return null;

	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	       getSupportMenuInflater().inflate(R.menu.menu_list, menu);

		    // Yellow pages hide the name, address, phone and spouse sort items, add, help, and the
		    // filter menu with its group, and offer a switch back to white pages. The titles are
		    // tinted yellow with an HTML font tag.
		    if(yellowPages)
	  	    {
	    	  // we are a yellow page
	    	  menu.findItem(R.id.phonename).setVisible(false);
	    	  menu.findItem(R.id.addressname).setVisible(false);
	    	  menu.findItem(R.id.lastspouse).setVisible(false);
	    	  menu.findItem(R.id.lastfirst).setVisible(false);
	    	  menu.findItem(R.id.add).setVisible(false);
	    	  menu.findItem(R.id.help).setVisible(false);
		      menu.findItem(R.id.filter).setVisible(false);
		      menu.findItem(R.id.filter).getSubMenu().
		      	   setGroupVisible(R.id.filtergroup, false);
	    	  
		      switchButton = ((ImageButton) findViewById(R.id.switch_to_white));
			  switchButton.setVisibility(View.VISIBLE);
			  switchButton.setOnClickListener(new ListWhiteClickListener(this));
			  getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffff00'>"+smartlist.getCurrentTitle()+"</font>"));
			  getSupportActionBar().setSubtitle(Html.fromHtml	("<font color='#ffff00'>Yellow Pages</font>"));
		  
	  	    }else{
	  	    		  
		    	  switchButton = ((ImageButton) findViewById(R.id.switch_to_yellow));
		    	  switchButton.setVisibility(View.VISIBLE);
		    	  switchButton.setOnClickListener(new ListYellowClickListener(this));
		    	  
		    	  // For the one database name checked here, white pages also hide the spouse sort
		    	  // and the filters, and relabel the last-first sort as Name.
		    	  if(smartlist.getCurrentName().equals("hatzolah-medical")){
		    		  menu.findItem(R.id.lastspouse).setVisible(false);
		    		  menu.findItem(R.id.filter).setVisible(false);
		    		  menu.findItem(R.id.filter).getSubMenu().
		    		      setGroupVisible(R.id.filtergroup, false);
		    		  menu.findItem(R.id.lastfirst).setTitle("Name");
		    	  }
	  	    }

	  	    // switchButton is assigned in both branches above, so the long press listener always
	  	    // has a button.
	  	    switchButton.setOnLongClickListener(new ListSwitchLongClickListener(this));
		    searchButton.setOnLongClickListener(new ListSearchLongClickListener(this));
		    
		    MenuItem searchIcon = menu.findItem(R.id.search);
		    
	        // Mirrors the check in onCreate. On a wide bar in white pages the menu search item is
	        // shown; otherwise the action bar search button gets the click listener.
	        if(!ResourcesCompat.getResources_getBoolean(this, R.bool.abs__split_action_bar_is_narrow) && !yellowPages)
	        {
	        		searchIcon.setVisible(true);
	        }else{
	        		searchIcon.setVisible(false);
	        		((ImageButton) findViewById(R.id.search)).setOnClickListener(new ListSearchButtonClickListener(this));
	        }
		    
       return super.onCreateOptionsMenu(menu);
    }
    
   
    /**
     * On New Intent received
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Sends the new intent through the same path as onCreate, which updates the mode and the
    	// fragment.
    	handleIntent(intent);
    }
	

    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Every item is handled by the fragment, including home-as-up, and super is not called.
        return ((FragmentList) listFragment).handleMenuItem(item);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
	       // Starts at -1, but both switches below have a default, so a real item is always
	       // chosen.
	       int menuItem = -1;
	       int itemIcon = -1;

	       // highlight by searching
	       switch (((FragmentList) listFragment).getStore().sortOrder){
		  			// Sort order 3 is address, 2 is phone, 1 is spouse, and any other value is
		  			// last-first. The chosen item is checked and given its highlighted icon.
		  			case 3:
		  				menuItem = R.id.addressname;
		  				itemIcon = R.drawable.searchaddress_highlighted;
		  				break;
		  				
		  			case 2:
			  			menuItem = R.id.phonename;
			  			itemIcon = R.drawable.searchphone_highlighted;
		  				break;
		  				
		  			case 1:
		  				itemIcon =  R.drawable.searchspouse_highlighted;
			  			menuItem = R.id.lastspouse;
		  				break;
		  				
		  			default:
		  				itemIcon =  R.drawable.searchfirst_highlighted;
		  				menuItem = R.id.lastfirst;
		  				break;
	       }
		   menu.findItem(menuItem).setChecked(true);
		   menu.findItem(menuItem).setIcon(itemIcon);
	       
	       // highlight by filter
	       switch(((FragmentList) listFragment).getStore().currentFilter){
				// Filter 1 is commercial, 2 mosdos, 3 residential, 4 shuls, and any other value is
				// all.
				case 1:
					menuItem = R.id.filter_commercial;
					break;
					
				case 4:
					menuItem = R.id.filter_shuls;
					break;
					
				case 2:
					menuItem = R.id.filter_mosdos;
					break;

				case 3:
					menuItem = R.id.filter_residential;
					break;
					
				default:
					menuItem = R.id.filter_all;
					break;
	      }
			
	      // Checked even in yellow pages, where the filter items are hidden.
	      menu.findItem(menuItem).setChecked(true);
	      return super.onPrepareOptionsMenu(menu);

	}

    
    /**
     * Save instance interface defaults
     */
    protected void onSaveInstanceState(Bundle state)
    {
    	super.onSaveInstanceState(state);
    }
    

	/**
     * Restore instance interface defaults
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
  	/**
      * Signal that we requested a search.
      * 
      */
   public boolean onSearchRequested() {
		
		Bundle appData = new Bundle ();
		// Type 1 marks a search from the list screen; the home screen sends 3.
		appData.putInt("SearchTypeKey", 1);
       startSearch (null, false, appData, false);
		 return true;
		 
	 }
   
   protected void onStart()
	{
	  super.onStart();
	  
	}
   
   protected void onStop()
	{
   	   super.onStop();

	}


   // end of class

}
