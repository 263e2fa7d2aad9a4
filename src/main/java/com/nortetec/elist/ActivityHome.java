/*
 * Shows the installed databases as a list and decides which one becomes current before handing off
 * to ActivityList. onCreate first requires the disclosure agreement and at least one installed
 * database. Only then does it build the action bar, the list with its context menu, and two ad
 * banners that share one AdRotator. Row buttons, ad clicks, the info and stats context items and a
 * launcher shortcut name switch databases the same way: close the current ListingDatabase, select
 * another from smartlist, open it, record its name in the static currentListName, then start the
 * list or statistics screen. The current list stays open between onStart and onStop, and
 * skipNextStart keeps the open done in onCreate from being repeated.
 */
package com.nortetec.elist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;

/**
 *
 * <b>Home Activity</b>
 *
 * <br><br>-- This is the main listview for displaying the databases that <br>
 * are available to the user. It is perhaps the central <br>
 * Activity for this application and all decisions as to <br>
 * what database is actively loaded are made here. <br><br>
 *
 */
public class ActivityHome extends SherlockFragmentActivity implements View.OnClickListener
{	

	ListView listView;					 	/** the listview */
	RelativeLayout topAdLayout;			 	/** the top ad layout */
	RelativeLayout bottomAdLayout;		  	/** the bottom ad layout */
	AdvertBanner topAdBanner; 		 	  	/** top banner object */
	AdvertBanner bottomAdBanner;		   	/** bottom banner object */
	ListingDatabase currentList;	  	  	/** the currently selected list */
	AdRotator adSession;	 		 	  	/** the ad session object */
	ImageButton searchButton;		 	  	/** the Search Button */
	ImageButton editButton; 		      	/** the Database Edit Button */
	View actionBarView;				 	  	/** the Action Bar View */
	/**
	 * Static, so it is shared by every instance and readable from the static createShortcut.
	 * onCreate sets it to "HOME" once the screen is built, and each hand-off to the list screen
	 * sets it to the chosen database's name.
	 */
	static String currentListName = null; 	/** the currently selected list */
	
	// set when onCreate has already opened the current list, so the
	// following onStart does not open it again.
	private boolean skipNextStart;



	/**
	 * 
	 * Show a toast in a set location, just below the 'Search Button'
	 * 
	 * @param arg the string
	 */
	final void showToast(String arg){
		// Anchors the toast at the top right, pushed down to the search button's bottom edge.
		// searchButton is only assigned in the full onCreate path, so this relies on that setup
		// having run.
		Toast toast = Toast.makeText(this, arg, Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.RIGHT|Gravity.TOP, 0, searchButton.getBottom());
    	toast.show();
    }
	

	/**
	 * On click handler for 'Ad Banners' and 'Company Name'
	 */
	@Override
	public void onClick(View v) {
		// Position of the list row whose button was clicked, carried in the view's tag. Untagged
		// views such as the ad banners fall back to row 0.
		int g_position;
		
		if(v.getTag() != null)
        {
           g_position =  (Integer) v.getTag();
        }else{
        	g_position = 0;
        }
        
        // The white and yellow page buttons open the row's database in the matching mode. Ad
        // clicks instead jump to the advertised entry inside the database the banner belongs to.
        switch (v.getId()) {
			case R.id.ButtonWhitePages:
				openDatabase(g_position, false);		
		        break;

			case R.id.ButtonYellowPages:
				openDatabase(g_position, true);				
		        break;

			case R.id.button_ad_textview:
			case R.id.button_ad_webview:
			case R.id.button_ad:
	          	AdvertBanner advertButton;
	          	int firstShow;
	          	
	          	// The banner's text and web children also forward clicks here, so the banner
	          	// itself is recovered either as the clicked view or as its parent.
	          	if(v.getId() == R.id.button_ad)
	          	{
	          		// clicking on the whole button
	          		advertButton = (AdvertBanner)v;
	          	}else{
	          		// clicking on the text or web view
	          		advertButton = (AdvertBanner)v.getParent();
	          	}
	        		
		          	// The previous list is closed before it is replaced, so only the newly
		          	// selected database stays open. If selection yields null, nothing is launched
		          	// and this screen stays.
		          	if(currentList != null) currentList.close(this);
		          	currentList = smartlist.selectEntry(advertButton.getDatabaseIndex(), false) ;
		          	if(currentList != null)
		          	{
		          		currentList.open(this);
		          		int adIndex = advertButton.getCurrentAdId();
		          		// Maps the ad's entry id to a row under the current sort and filter. If
		          		// that row falls outside 0..matchCount-1, for example -1 when the entry is
		          		// filtered out, the sort and filter are reset to the identity order and
		          		// the raw ad id is used as the row.
		          		firstShow = currentList.resolveIndex(adIndex);
		          		if (firstShow < 0 || firstShow >= currentList.matchCount)
		          		{
		          			currentList.setSortAndFilter(0, ListingDatabase.IDENTITY_FILTER, 0);
		          			firstShow = adIndex;
		          		}
		              
		              // launch the list
		          	  currentListName = currentList.getDatabaseName();
		          	  // The list screen opens in white pages, scrolled to firstShow. This screen
		          	  // finishes, so leaving the list starts a fresh home screen.
		          	  ActivityList.startWithIndex(this, firstShow);
		              finish();
		          	}

		          	break;
			case R.id.DatabaseName:
	          	// Tapping a database name opens the same context menu as a long press on its row,
	          	// so onContextItemSelected still receives the row position.
	          	listView.showContextMenuForChild(v);
	        	break;
								
			default:
				break;
        }
        
    }
	

	/**
	 * Show an error by pulling the error from the version data
	 */
	private void showError(int g_position) {

        	// The item detail doubles as the error text. A null or empty detail falls back to a
        	// generic message.
        	String m_Error = smartlist.getItemDetail(g_position);
        	if(m_Error == null){ m_Error = ""; }
        	
        	String m_Err = "";
        	if(m_Error.length() == 0)
        	{
        		m_Err = "An error has occured while opening database!";
        	}else{
        		m_Err = m_Error;
        	}
        	Toast.makeText(this, m_Err, Toast.LENGTH_LONG).show();
		
	}
	
	/**
	 * Open a database with given position in the yellow or white pages
	 */
	private void openDatabase(int g_position, boolean action) {
    	
	    // A loaded current list is required; without one, no switch happens and the row's error
	    // detail is shown instead. Otherwise the old list is closed, the row's entry is selected
	    // and opened, and the list screen starts in yellow pages when action is true and in white
	    // pages otherwise.
	    if(currentList != null)
	    {
    		currentList.close(this);
    		currentList = smartlist.selectEntry(g_position, false);
    		currentList.open(this);
			currentListName = currentList.getDatabaseName();
			ActivityList.startList(this, action);
			finish();
    	}else{

        	showError(g_position);

    	}
	}
	
	
	/**
	 * create shortcut to the database
	 */
	static void createShortcut(SherlockListActivity context, String listName)
	{
      	// Does nothing for a null name, or when that name is already current. Otherwise it
      	// restarts this activity in a new, cleared task with the name as EXTRA_SHORTCUT_NAME,
      	// which onCreate then resolves and opens.
      	if(listName  != null &&
      	   (currentListName == null || !currentListName.equals(listName)))
      	{	
        	Intent shortcutIntent = new Intent(context, ActivityHome.class);
        	shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, listName);
        	shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(shortcutIntent);
      	}
	}

	/**
	 * On Create Context Menu for the Home Screen
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = getMenuInflater();
		// Inflated on every long press or name tap. The chosen item and its row are handled in
		// onContextItemSelected.
		inflater.inflate(R.menu.menu_home_context, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * On Create for the Home Screen Activity
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);
       
       // ensure in a loaded state.
       smartlist.ensureLoaded(this);
       // Runs on every creation, before the disclosure check, so the daily update and caller id
       // service start even when the screen is never built.
       AlarmReceiver.scheduleDailyUpdate(this);
       CallerIDService.start(this);

		ActionBar actionBar = getSupportActionBar();
		
		// turn off the home button
		actionBar.setDisplayHomeAsUpEnabled(false);
       
		// get the user disclosure agreement if it has not been given.
		int dodisclosure = smartlist.getDisclosureAgreed();
		
		// Any value other than 1 means the user has not agreed. In that case only the disclosure
		// dialog is shown and none of the screen is built, so fields such as listView,
		// searchButton and adSession stay null.
		if(dodisclosure != 1){

    		// Show the disclosure of important info!
    		DialogUtils.showDisclosure(this, new ResetDataListener(this), true);

    	}else{

    	  ActivityDatabases.loadDatabases(getApplicationContext());
    	  
    	  if(listView != null){ listView.invalidateViews(); }
    	   
	      // load the current list; it is opened on start and closed on stop
	      
	      currentList = smartlist.loadCurrentEntry(getApplicationContext());

	       // With no databases installed, the user can only go to the download screen or exit. In
	       // this branch the layout is never set and the list is not opened.
	       if(smartlist.getCount() == 0)
	       {
              AlertDialog.Builder builder = new AlertDialog.Builder(this);
              builder.setMessage("There are no databases installed. Would you like to go to the download screen?");
              builder.setPositiveButton("Yes", new OpenDatabasesListener(this));
              builder.setNegativeButton("Exit", new DismissCancelListener(this));
              builder.setOnCancelListener(new FinishOnCancelListener(this));
			  builder.create().show();
	       }else{
	    	   
	    	   // The list is opened here, and skipNextStart is set so that onStart, which runs
	    	   // next, does not open it a second time.
	    	   if(currentList != null)
	    	   {
	    		   // the list is opened here, so skip opening it in the next 'onStart()'
				   skipNextStart = true;
	    		   currentList.open(this);
	    	   }
	    	   
	    	   setContentView(R.layout.home_screen);
	    	   
		       // The custom action bar view holds the search and edit buttons that are looked up
		       // below.
		       actionBar.setDisplayOptions(
		               ActionBar.DISPLAY_SHOW_CUSTOM
		                       | ActionBar.DISPLAY_SHOW_TITLE
		                       | ActionBar.DISPLAY_SHOW_HOME
		                       | ActionBar.DISPLAY_USE_LOGO);
		       
			   actionBar.setCustomView(actionBarView =
				       LayoutInflater.from(this).inflate(R.layout.actionbar, null),
				       new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,
				    		   Gravity.RIGHT | Gravity.CENTER_VERTICAL));
				actionBar.setDisplayShowCustomEnabled(true);
   		   
	    	   
	       searchButton = (ImageButton) findViewById(R.id.search);
	       editButton   = (ImageButton) findViewById(R.id.edit_database);
	       editButton.setVisibility(View.VISIBLE);
	       
	       // Short and long presses on each button go to separate listeners, each of which
	       // receives this activity.
	       searchButton.setOnLongClickListener(new SearchLongClickListener(this));
	       searchButton.setOnClickListener(new HomeSearchClickListener(this));
	       editButton.setOnLongClickListener(new HomeUpdatesLongClickListener(this));
	       editButton.setOnClickListener(new HomeDatabasesClickListener(this));

	       listView = (ListView)findViewById(R.id.ListViewDatabases);
	       listView.setTag("HOME");
	       // The adapter comes from smartlist, so moves and deletes made through smartlist show up
	       // once the views are invalidated.
	       listView.setAdapter(smartlist.getDatabase(getApplicationContext()));
	       listView.setItemsCanFocus(true);
    	   
	       // A long press on a row raises the context menu, and its items report the row position
	       // through AdapterContextMenuInfo.
	       registerForContextMenu(listView);    
	       
	       // view the ad layouts
	       topAdLayout = (RelativeLayout) this.findViewById(R.id.layout_top_ad);
	       bottomAdLayout = (RelativeLayout) this.findViewById(R.id.layout_bottom_ad);
	       
	       // Both layouts contain a banner with the same id, so each banner is found inside its
	       // own container.
	       topAdBanner = (AdvertBanner) topAdLayout.findViewById(R.id.button_ad);
	       bottomAdBanner = (AdvertBanner) bottomAdLayout.findViewById(R.id.button_ad);
	       
           topAdBanner.setOnClickListener(this);
           bottomAdBanner.setOnClickListener(this);
	
           // One rotator feeds both banners. It gets the current list's ad images and name, or
           // null images and the name "Empty" when no list is loaded.
           adSession = new AdRotator(this, (currentList == null ? null : currentList.adImages),
	                        		(currentList == null ? "Empty" : currentList.getDatabaseName()), "Home");
	           
	       topAdBanner.init(this, adSession, null, false);
	       // The bottom banner is initialised with a reference to the top one, and only the bottom
	       // banner is asked to show an ad here.
	       bottomAdBanner.init(this, adSession, topAdBanner, true);
	       bottomAdBanner.showAd(null, -1);

	       listView.requestFocus();
	       
	       // the home screen is now the current screen
           currentListName = "HOME";
           
		   //
           // handle a shortcut intent.
           //
           Intent startIntent = getIntent();
           // A shortcut launch made by createShortcut carries the database name. indexOf maps it
           // to a row, and a miss (-1) leaves the home screen showing.
           String selected =  startIntent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
           int foundIndex = -1;

           if(selected != null){
        	   // we got a shortcut, launch the list
        	   if(selected  != null)
        	   {
        		   foundIndex = smartlist.indexOf(selected);
        	   }
           }

		   // shortcuts always open the white pages
           if(foundIndex >=0)
           {
        	 // Goes through openDatabase, so it still needs a loaded current list, and it finishes
        	 // this activity on success.
        	 openDatabase(foundIndex, false);
           }
	       }
    	}
    }

    // we have a menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
      getSupportMenuInflater().inflate(R.menu.menu_home, menu);
      return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Detach the Listview adapter and Ad Banner listeners on Destroy
     */
    @Override
    protected void onDestroy() {

        if(listView != null){
        	// Detaching the adapter and the click listeners removes the list's and banners' links
        	// back to this activity.
        	listView.setAdapter(null);
        }

        if(topAdBanner != null)
        {
	        topAdBanner.setOnClickListener(null);
        }
        
        if(bottomAdBanner != null)
        {
	        bottomAdBanner.setOnClickListener(null);
        }
        
		currentList = null;
        super.onDestroy();
    }
	
    /**
     * On Key up handler, uses the default behaviour
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
	
    /**
     * On New Intent received
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	
    	Toast.makeText(this, "Got", Toast.LENGTH_SHORT).show();
    	super.onNewIntent(intent);
    }
	

    /**
     * On Options Item Selected
     */
    @Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
    {
        // Each handled item only breaks out of the switch, so super.onOptionsItemSelected is still
        // called and its result is returned for every item.
        switch (item.getItemId()) {
        
        	case R.id.search:
        		// handle search
        		onSearchRequested();
        		break;

			case R.id.help:
				
				DialogUtils.showHelp(this,
						this.getString(R.string.help_home_instructions_title),
						this.getString(R.string.help_home_instructions_message),
						this.getString(R.string.done));
				
				break;
										
        	case R.id.about:
        		
              AlertDialog.Builder builder = new AlertDialog.Builder(this);
              LayoutInflater inflater;
              TextView textView;
              final View dialogView;
              AlertDialog dialog;

				  inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  dialogView = inflater.inflate(R.layout.dialog_about_application, null);
              
              builder.setTitle(smartlist.getAppName());
              builder.setNegativeButton(android.R.string.ok, null);
              
              Drawable appIcon = null;
                
      		  try {
      			  // The app icon is read from the package info. If the package name is not found,
      			  // the dialog is shown without an icon.
      			  PackageInfo packInfo = this.getPackageManager().getPackageInfo(this.getPackageName(),
            			  										PackageManager.GET_META_DATA);
                        	
      			  appIcon = this.getPackageManager().
	                        	getApplicationIcon(packInfo.applicationInfo);
      		  } catch (PackageManager.NameNotFoundException e) {
    			  e.printStackTrace();
      		  }
                
                if(appIcon!= null) {builder.setIcon(appIcon);}

                textView = (TextView) dialogView.findViewById(R.id.ApplicationVersion);
                // The layout text carries placeholders: "X.XX" is replaced with the version name
                // and, below, "XXXX" with the app year.
                String defaultText = textView.getText().toString().replace("X.XX",
                							smartlist.getVersionName());

                textView.setText(defaultText);

                textView = (TextView) dialogView.findViewById(R.id.CopyrightInfo);
                
                defaultText = textView.getText().toString().replace("XXXX",
                									smartlist.getAppYear());
                textView.setText(defaultText);

                builder.setView(dialogView);
                dialog =  builder.create();
                dialog.show();
        		break;

        	case R.id.prefs:
        		
        		Intent _intent = new Intent(this, ActivityPrefs.class);
               	startActivity(_intent);

        		break;
			case R.id.disclosure:

				// Show the disclosure of important info dialog
				DialogUtils.showDisclosure(this, null, false);
				break;
        		
        	case R.id.partner:

        		// try to contact our partner
        		ActivityContactPicker.startPicker(this);
        		
        		break;
						
        	// send a share intent
    		case R.id.share:

    		    // Sends plain text through a chooser, so the user picks the app that receives it.
    		    Intent emailIntent = new Intent(Intent.ACTION_SEND);

    		    emailIntent.setType("text/plain");
    		    
    		    emailIntent.putExtra(Intent.EXTRA_SUBJECT, 
    		    	this.getString(R.string.share_message_subject));
    		    
    		    emailIntent.putExtra(Intent.EXTRA_TEXT, 
    		    	this.getString(R.string.share_message));
    		    
    		    startActivity(Intent.createChooser(emailIntent,
    		    	this.getString(R.string.share_message_title)));
    		    
    		 break;

        }
        return super.onOptionsItemSelected(item);
    }
	

    
    /**
     * On Menu Item selected from Context Menu
     */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

        AdapterView.AdapterContextMenuInfo info;
        try {
            // Only adapter-backed menus carry a row position; any other menu info makes the
            // handler return false.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }

        switch(item.getItemId()){

			case R.id.info:
			{
	    	    // Follows the same switching rule as openDatabase: a loaded list is closed and the
	    	    // row's entry is opened, so the dialog shows details of the selected database.
	    	    // With no loaded list, the row's error is shown instead.
	    	    if(currentList != null)
	        	{
	        		currentList.close(this);
	        		currentList = smartlist.selectEntry(info.position, false);
	        		currentList.open(this);


					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					LayoutInflater inflater;
					TextView textView;
					final View dialogView;
					AlertDialog dialog;

					inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					dialogView = inflater.inflate(R.layout.dialog_about_database, null);

	                // Read from smartlist after the selection, so it is the entry just opened.
	                ListingDatabase listing = smartlist.getCurrentEntry();

					builder.setTitle(smartlist.getCurrentTitle());
					builder.setPositiveButton(android.R.string.ok, null);
					// The neutral button goes to the download screen through the same listener as
					// the empty-database prompt.
					builder.setNeutralButton("Check for Updates", new OpenDatabasesListener(this));

					Drawable appIcon = null;

					try {
						PackageInfo packInfo = this.getPackageManager().getPackageInfo(this.getPackageName(),
								PackageManager.GET_META_DATA);

						appIcon = this.getPackageManager().
							getApplicationIcon(packInfo.applicationInfo);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					if(appIcon!= null) {builder.setIcon(appIcon);}

					textView = (TextView) dialogView.findViewById(R.id.ApplicationVersion);
					String defaultText = textView.getText().toString().replace("X.XX",
																smartlist.getVersionName());

					textView.setText(defaultText);

					textView = (TextView) dialogView.findViewById(R.id.DatabaseVersion);
					// The "VERSION" and "DATE" placeholders in the layout are filled from the
					// listing's edition and date.
					defaultText = textView.getText().toString().replace("VERSION",
							 listing.getDatabaseEdition());
					defaultText = defaultText.replace("DATE",
							listing.getDatabaseDate());
					textView.setText(defaultText);

		            textView = (TextView) dialogView.findViewById(R.id.ExpirationInfo);
					defaultText = ExpiryChecker.getExpiryMessage();
					textView.setText(defaultText);

					textView = (TextView) dialogView.findViewById(R.id.CopyrightInfo);
					defaultText = textView.getText().toString().replace("XXXX",
							smartlist.getAppYear());
					textView.setText(defaultText);

					builder.setView(dialogView);
					dialog =  builder.create();
					dialog.setOwnerActivity(this);
					dialog.show();

	            }else{

	            	showError(info.position);
				}

	            return true;
			} //case R.id.info
	        	
           	case R.id.delete:
           		
           	  // At least one database must remain, so with one row or none the delete is refused.
           	  if(listView.getCount() <= 1)
           	  {
           		Toast.makeText(this, "You must have one database!", Toast.LENGTH_LONG).show();
           		return true;
           	  }
           	  
              // Captured as a final local for the confirm listener, which performs the delete when
              // Yes is chosen.
              final int deletePos = info.position;
              
              AlertDialog.Builder delBuilder = new AlertDialog.Builder(this);
           	  delBuilder.setMessage("Are you sure you want to Delete the \""+
           					smartlist.getItemName(info.position)+"\" List?")
           	       .setPositiveButton("Yes", new HomeDialogClickListener(this,deletePos))
           	       .setNegativeButton("No", new CancelDialogListener(this));
           	  delBuilder.create().show();
           	  return true;
           		
           		
			case R.id.moveup:
				// moveItem gets -1 to move up and 1 to move down. The rows are redrawn only when
				// it reports a move, and the item counts as handled either way.
				if(smartlist.moveItem(info.position, -1))
				{
					listView.invalidateViews();
					return true;
				}else{
					return true;
				}
				
           	case R.id.movedown:
           		if(smartlist.moveItem(info.position, 1))
           		{
           			listView.invalidateViews();
           			return true;
           		}else{
           			return true;
           		}
           		
        	case R.id.stats:
        	
        		// Uses the same close, select and open sequence before launching statistics, so
        		// the statistics screen sees the chosen database as current.
        		if(currentList != null)
        		{
            		currentList.close(this);
            		currentList = smartlist.selectEntry(info.position, false) ;
            		currentList.open(this);
            		ActivityStatistics.launch(this);            		   		
            	
        		}else{

            		             		
                	//provide handler if we are unable to resolve our current list to a summary
        			showError(info.position);

        		}
        		
        		return true;

		    default:
		    	
		       	return super.onContextItemSelected(item);

        }// switch
        
    }

	/**
     * Save instance interface defaults
     */
    protected void onSaveInstanceState(Bundle outState)
    {
      super.onSaveInstanceState(outState);

      // The current list writes its own state into the same bundle and reads it back in
      // onRestoreInstanceState.
      if(currentList != null){ currentList.saveState(outState); }

    
    }
    

	/**
     * Restore instance interface defaults
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	if(currentList != null){ currentList.restoreState(savedInstanceState); }
    }
    
  

	/**
     * Save cache before we go into the paused state.
     */
    protected void onPause()
    {
    	// The ad cache is saved on every pause. A screen that never built its banners has no
    	// adSession and skips this.
    	if(adSession != null){ adSession.saveCache(this); }
    	super.onPause();
    }
    

    
	/**
     * Start a search with the home screen's search type.
     * 
     */
	public boolean onSearchRequested() {
		
		Bundle appData = new Bundle ();
		// Type 3 marks a search started from the home screen; the list screen sends 1.
		appData.putInt("SearchTypeKey", 3);
		startSearch (null, false, appData, false);
		return true;
		
	}
	
  	 /**
      * Open the current list on start
      */
    protected void onStart()
	{
	  // Pairs with onStop, so the list is open while the screen is visible. The flag is cleared on
	  // every start, so only the first start after onCreate is skipped.
	  if(!skipNextStart){
		  if(currentList != null){ currentList.open(this);	  }
	  }
	  skipNextStart = false;
	  
	  super.onStart();
	}
    
	 /**
     * Close the current list on stop
     */
    protected void onStop()
	{
    	super.onStop();
    	// Closed after super.onStop; onStart reopens the same list when the screen returns.
    	if(currentList != null){ currentList.close(this); }

	}

}
