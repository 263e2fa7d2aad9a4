/*
 * Hosts the searchable listing of the current directory, kept across configuration changes by a
 * retained instance and a ListingDatabase loaded in onCreate. Each view creation runs
 * handleIntent, which reads mode and index extras from the activity's intent. It then builds
 * either the three-level yellow-pages category selectors or the white-pages advert banner,
 * followed by a fresh ContactsAdapter and lookup field. Category picks, menu filters and sorts all
 * change the store's filter or sort and then reset the adapter. The store is opened in onCreate,
 * reopened on each later onStart and closed in onDestroy, and category indexes saved in onPause
 * are restored by the next handleIntent.
 */
package com.nortetec.elist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nortetec.elist.view.ActivityView;

public class FragmentList extends SherlockFragment implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	public ListingDatabase store;
	YellowPagesCategorySelector categorySpinnerOne;
	YellowPagesCategorySelector categorySpinnerTwo;
	YellowPagesCategorySelector categorySpinnerThree;
	
	View rootView;

	/**
	 * Category code last applied by selectCategory; 0 means none was chosen, so recreation skips
	 * reapplying it.
	 */
	int selectedCategory = 0;	
	/**
	 * Spinner indexes captured in onPause and fed back into setup when handleIntent rebuilds the
	 * view.
	 */
	int savedSelectionOne = 0;
	int savedSelectionTwo = 0;
	int savedSelectionThree = 0;
	
	/**
	 * When the intent sets this, handleIntent opens the contact at currentIndex at once and clears
	 * the flag.
	 */
	boolean showView;
	/**
	 * False until the first handleIntent finishes; it decides between posting the initial category
	 * task and reapplying selectedCategory.
	 */
	boolean initialized;

	private ContactsListView contactsList;
	private RelativeLayout topAdLayout;
	private AdvertBanner advertBanner;

	private boolean yellowPages;
	private int currentIndex;

	ContactsListEditText lookupText;
	private ContactsAdapter contactsAdapter;
	
	/**
	 * Time the expiration notice was last flagged; starting at 0 lets the first check pass.
	 */
	private long lastAdTime;
	/**
	 * True only between onCreate and the first onStart, so onStart skips reopening a store that
	 * onCreate already opened.
	 */
	private boolean firstStart;

	public final ListingDatabase getStore() {
		return store;
	}

	/**
	 * Moves both the adapter's highlighted row and the list's scroll position to the same index.
	 */
	protected final void scrollToPosition(int position) {
		contactsAdapter.setSelectedPosition(position);
		contactsList.setSelection(position);
	}

	private void showAdForPosition(int position) {
		// In yellow-pages mode handleIntent sets advertBanner to null, so this guard keeps the
		// banner from being used.
		if (!yellowPages) {
			if (position >= 0 && store.getListing(position) != null) {
				advertBanner.showAd(store.getListing(position).phone, store.getListing(position).id);
			}
		}
	}

	protected final void handleIntent(Intent vintent) {
		yellowPages = vintent.getBooleanExtra("yellowPages", false);
		currentIndex = vintent.getIntExtra("currentIndex", 0);
		showView = vintent.getBooleanExtra("showView", false);

		// Reset an index that lies past the end of the listing
		if (currentIndex >= store.matchCount) {
			currentIndex = 0;
		}

		topAdLayout = (RelativeLayout) rootView.findViewById(R.id.layout_top_ad);
		advertBanner = (AdvertBanner) topAdLayout.findViewById(R.id.button_ad);
		View group = rootView.findViewById(R.id.CategoryGroup);

		if (yellowPages) {
			advertBanner.setVisibility(View.GONE);
			// The banner is hidden and dropped, so yellow-pages mode has no advert to drive.
			advertBanner = null;
			group.setVisibility(View.VISIBLE);

			categorySpinnerOne = (YellowPagesCategorySelector) rootView
					.findViewById(R.id.CategorySpinnerOne);
			categorySpinnerTwo = (YellowPagesCategorySelector) rootView
					.findViewById(R.id.CategorySpinnerTwo);
			categorySpinnerThree = (YellowPagesCategorySelector) rootView
					.findViewById(R.id.CategorySpinnerThree);

			// Each level is linked upward through setup and downward through setChild; setup also
			// restores the index saved in onPause.
			categorySpinnerOne.setup(0, savedSelectionOne, null,
					store.categoryTable);
			categorySpinnerTwo.setup(1, savedSelectionTwo,
					categorySpinnerOne, store.categoryTable);
			categorySpinnerThree.setup(2, savedSelectionThree,
					categorySpinnerTwo, store.categoryTable);

			categorySpinnerOne.setChild(categorySpinnerTwo);
			categorySpinnerTwo.setChild(categorySpinnerThree);
		} else {
			group.setVisibility(View.GONE);
			advertBanner.setVisibility(View.VISIBLE);

			advertBanner.start((SherlockFragmentActivity) getActivity(),
					store.adImages);
			// currentIndex was clamped above, so the first ad is for a row inside the match count
			// or for row 0.
			showAdForPosition(currentIndex);
			advertBanner.setOnClickListener(this);
		}
		// Reset an index that lies past the end of the listing
		if (currentIndex >= store.matchCount) {
			currentIndex = 0;
		}

		contactsList = (ContactsListView) rootView.findViewById(R.id.ListView);
		// The instance is retained, so the adapter from an earlier view is released before the new
		// list gets its own.
		if (contactsAdapter != null) {
			contactsAdapter.release();
		}
		contactsAdapter = new ContactsAdapter(contactsList, yellowPages);
		contactsList.setAdapter(contactsAdapter);
		contactsAdapter.setSelectedPosition(currentIndex);
		contactsList.setSelection(currentIndex);
		contactsList.setOnItemClickListener(this);
		contactsList.setOnScrollListener(this);

		lookupText = (ContactsListEditText) rootView.findViewById(R.id.LookupText);
		lookupText.setListView(contactsList);
		lookupText.requestFocus();

		contactsList.setEditText(lookupText);

		// There are three outcomes: open the requested contact immediately, start the yellow-pages
		// categories on the first run, or reapply the last chosen category after recreation.
		if (showView) {
			showView = false;
			openContact(currentIndex);
		} else if (!initialized) {
			if (yellowPages) {
				CategoryInitTask categoryInitTask = new CategoryInitTask(FragmentList.this);
				// Posted on the spinner so it runs after the current UI-thread message completes.
				categorySpinnerOne.post(categoryInitTask);
			}
		} else if (yellowPages) {
			if (selectedCategory > 0) {
				selectCategory(selectedCategory);
			}
		}
		initialized = true;
	}

	final void onCategorySelected(Category childItem) {
		selectCategory(childItem.getCode());
	}

	/**
	 * The filter is set first, then the adapter is reset so it reads the filtered store, and then
	 * focus returns to the lookup field.
	 */
	private void selectCategory(int category) {
		selectedCategory = category;
		store.setFilter(category);
		contactsAdapter.reset();
		lookupText.requestFocus();
	}

	private void openContact(int position) {
		// Decide whether the viewer should show the expiration notice
		int status = ExpiryChecker.getStatus();
		// 1 asks the viewer to show the expiration notice; 0 skips it.
		int timingad = 1;
		long now = System.currentTimeMillis();
		// For example, in the warning state with lastAdTime 0, the first open sets the flag and
		// stores now, and another open within 3 days (259,200,000 ms) gets 0. The expired state
		// uses a 2-hour gap (7,200,000 ms) instead. Both products fit in an int.
		if (status == ExpiryChecker.STATE_WARNING) {
			// Warning about coming due
			if (now - lastAdTime > 3 * 24 * 3600 * 1000) {
				// At most once every 3 days
				lastAdTime = now;
			} else {
				timingad = 0;
			}
		} else if (status == ExpiryChecker.STATE_EXPIRED) {
			if (now - lastAdTime > 2 * 3600 * 1000) {
				// At most once every 2 hours
				lastAdTime = now;
			} else {
				timingad = 0;
			}
		} else {
			// Any other status never shows the notice and leaves lastAdTime unchanged.
			timingad = 0;
		}
		Intent vintent = new Intent(getActivity(), ActivityView.class);
		// SINGLE_TOP reuses a viewer already at the top of the task instead of stacking another.
		// Request code 99 is started on the activity, so the result is delivered there.
		vintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		vintent.putExtra("ID", position);
		vintent.putExtra("SHOWEXPIRATION", timingad);
		getActivity().startActivityForResult(vintent, 99);
		// The follow-up task is only scheduled while the lookup field holds text.
		if (lookupText.getText().length() > 0) {
			// Run the follow-up task shortly after opening the viewer
			new Handler().postDelayed(new DelayedScrollTask(FragmentList.this),
					200);
		}
	}

	/*-----------------------------------------*
	 * Fragment Override	
	 *-----------------------------------------*/	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Restores the store's saved state before the base class call.
		if (savedInstanceState != null && store != null) {
			store.restoreState(savedInstanceState);
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		// A click may come from the banner itself or from its text or web child view, whose parent
		// is the banner.
		AdvertBanner advertBanner = null;
		switch (v.getId()) {
		case R.id.button_ad:
			advertBanner = (AdvertBanner) v;
			break;
		case R.id.button_ad_textview:
		case R.id.button_ad_webview:
			advertBanner = (AdvertBanner) v.getParent();
			break;
		default:
			return;
		}
		final int cindex = advertBanner.getCurrentAdId();
		// Maps the ad's listing id to a row in the current sorted and filtered view.
		int rindex = store.resolveIndex(cindex);
		// For example, if id 42 lies outside the current matches, the sort and filter are reset to
		// 0 and IDENTITY_FILTER and 42 itself is opened as the row.
		if (rindex < 0 || rindex >= store.matchCount) {
			rindex = cindex;
			store.setSortAndFilter(0, ListingDatabase.IDENTITY_FILTER, 0);
		}
		openContact(rindex);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its store and saved indexes, across activity recreation.
		setRetainInstance(true);
		store = smartlist.loadCurrentEntry(getActivity().getApplicationContext());
		firstStart = true;
		
		initialized = false;
		store.open(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.list_screen_fragment, container, false);
		// Runs on every view creation, so the retained instance rebinds to the new views.
		handleIntent(getActivity().getIntent());
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// Detaches listeners, adapters and child links so the destroyed views and this fragment
		// stop referring to each other.
		store.close(getActivity());
		lookupText.setListView(null);
		contactsList.setAdapter(null);
		contactsAdapter.release();
		contactsList.setEditText(null);
		contactsList.setOnItemClickListener(null);
		contactsList.setOnScrollListener(null);
		if (advertBanner != null) {
			advertBanner.setOnClickListener(null);
		}
		if (categorySpinnerOne != null) {
			categorySpinnerOne.setChild(null);
		}
		if (categorySpinnerTwo != null) {
			categorySpinnerTwo.setChild(null);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the row id, not the list position, as the index given to the viewer.
		openContact((int)id);
		return;
	}

	@Override
	public void onPause() {
		if (yellowPages) {
			// Saved here and restored by setup in the next handleIntent.
			savedSelectionOne = categorySpinnerOne.getSelectedIndex();
			savedSelectionTwo = categorySpinnerTwo.getSelectedIndex();
			savedSelectionThree = categorySpinnerThree.getSelectedIndex();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (yellowPages) {
			// Posted on the first spinner so it runs later on the UI thread.
			ResumeScrollTask resumeScrollTask = new ResumeScrollTask(FragmentList.this);
			categorySpinnerOne.post(resumeScrollTask);
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		store.saveState(b);
	}

	// AbsListView.OnScrollListener
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// getSelectedItemId returns Long.MIN_VALUE when nothing is selected, which casts to 0 as
		// an int, so the > 0 test skips that case. The ad changes only when the selection moves to
		// a new row.
		final int visindex = (int) view.getSelectedItemId();
		if (visindex > 0 && visindex != currentIndex) {
			currentIndex = visindex;
			showAdForPosition(visindex);
		}
	}	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onStart() {
		// onCreate already opened the store, so only later starts reopen it.
		if (!firstStart) {
			store.open(getActivity());
		}
		firstStart = false;
		super.onStart();
	}

    public final boolean handleMenuItem(MenuItem menuitem) {
        int code = 0;
        int groupId = menuitem.getGroupId();
        int itemId = menuitem.getItemId();
        // In the filter menu, codes 1 to 4 pick a category and IDENTITY_FILTER shows everything.
        // The chosen item is checked and the lookup text is cleared.
        if (groupId == R.id.filtergroup) {
        	boolean actionNeeded = true;
            switch (menuitem.getItemId()) {
                case R.id.filter_all:
                    code = ListingDatabase.IDENTITY_FILTER;
                    menuitem.setChecked(true);
                    break;
                case R.id.filter_commercial:
                    code = 1;
                    menuitem.setChecked(true);
                    break;
                case R.id.filter_residential:
                    code = 3;
                    menuitem.setChecked(true);
                    break;
                case R.id.filter_mosdos:
                    code = 2;
                    menuitem.setChecked(true);
                    break;
                case R.id.filter_shuls:
                    code = 4;
                    menuitem.setChecked(true);
                    break;
                default:
                    actionNeeded = false;
                    break;
            }
            if (actionNeeded) {
                store.setCurrentFilter(code);
                contactsAdapter.reset();
                lookupText.setText("");
            }
        } else if (groupId == R.id.sortgroup) {
        	boolean actionNeeded = true;
            // Name and address sorts use a name-style keyboard; the phone sort switches the lookup
            // field to a phone keypad.
            int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            switch (menuitem.getItemId()) {
                case R.id.lastfirst:
                    code = 0;
                    break;
                case R.id.lastspouse:
                    code = 1;
                    break;
                case R.id.addressname:
                    code = 3;
                    break;
                case R.id.phonename:
                    code = 2;
                    inputType = InputType.TYPE_CLASS_PHONE;
                    break;
                default:
                    actionNeeded = false;
                    break;
            }
            if (actionNeeded) {
                // Keeps the current filter while changing only the sort code.
                store.setSortAndFilter(code, store.currentFilter, 0);
                contactsAdapter.reset();
                lookupText.setText("");
                lookupText.setInputType(inputType);
            }
            // Runs for any item in the sort group, so the menu is rebuilt to reflect the change.
            getActivity().supportInvalidateOptionsMenu();
        } else if (itemId == R.id.help) {
        	// Help on user instructions... how to use
        	DialogUtils.showMessage(
        			getActivity(),
					"Instructions",
					"Just scroll to the contact you are looking for." +
					"\nAlternatively, you can scroll to a specified contact by using the " +
					"Lookup field." + "\nThis is done by entering either the first few letters " +
					"of the last name, or you enter the first letter of the first name and then " +
					"the first few letters of the last name. " +
					"You can choose a filter category by touching the filter icon, " +
					"or sort by one of the sort options.", "Done");
        } else if (itemId == R.id.partner) {
        	ActivityContactPicker.startPicker(getActivity());
        } else if (itemId == R.id.add) {
        	getActivity().showDialog(2);
        } else if (itemId == R.id.search) {
        	// Start search
        	getActivity().onSearchRequested();
        } else if (itemId == R.id.register) {
    		Intent registerIntent = new Intent(getActivity(), ActivityRegisterBusiness.class);
    		startActivity(registerIntent);
        } else if (itemId == android.R.id.home) {
        	// Up selected... take back to home page
			Intent intent = new Intent(getActivity(), ActivityHome.class);
			startActivity(intent);
			// Finishes this activity after starting the home screen, so back does not return here.
			getActivity().finish();
        }
        // Every branch, handled or not, falls through to the base class's result.
        return super.onOptionsItemSelected(menuitem);
    }
	
}
