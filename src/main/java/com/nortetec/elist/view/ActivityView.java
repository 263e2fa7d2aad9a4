package com.nortetec.elist.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nortetec.elist.AdvertBanner;
import com.nortetec.elist.ContactsHelper;
import com.nortetec.elist.EditContactDialog;
import com.nortetec.elist.ExpiryChecker;
import com.nortetec.elist.Listing;
import com.nortetec.elist.ListingDatabase;
import com.nortetec.elist.R;
import com.nortetec.elist.ViewTracker;
import com.nortetec.elist.smartlist;

/**
 * The listing screen: one listing of the open list, its ad banner, a correction and saving it to
 * the contacts. Back hands the row shown to the list as the result code.
 */
public class ActivityView extends SherlockFragmentActivity implements View.OnClickListener
{
	ListingDatabase store;
	Listing listing;
	int listingId;
	AdvertBanner advertBanner;
	ViewTracker viewTracker;

	/**
	 * A missing "ID" opens row 0.
	 */
	private void handleIntent(Intent intent) {
		showListing(intent.getIntExtra("ID", 0));

		// FragmentList puts 1 or 0, ActivitySearch false (read here as 0)
		if (intent.getIntExtra("SHOWEXPIRATION", 0) != 0) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.expiration_notice)
				.setMessage(ExpiryChecker.getExpiryMessage())
				.setPositiveButton(android.R.string.ok, null)
				.show();
		}
	}

	/** Shows the listing at this index of the open list and logs the view. */
	private void showListing(int index) {
		// The index is a row of the list as sorted and filtered. A row with no listing closes the
		// screen instead of showing stale fields.
		listing = store.getListing(index);
		if (listing == null) {
			finish();
			return;
		}
		// Set only once a listing is found, so Back always returns a row that was shown.
		listingId = index;

		// For example "Cohen, Moshe & Rivka". An empty first name also drops the spouse's
		// separator.
		String name = listing.lastName;
		if (listing.firstName.length() > 0) name += ", " + listing.firstName;
		if (listing.spouseName.length() > 0) name += " & " + listing.spouseName;
		setField(R.id.ViewName, name);
		setField(R.id.ViewAddress, listing.street);
		setField(R.id.ViewCity, listing.getCity());
		setField(R.id.ViewPhone, listing.phone);
		setField(R.id.ViewPhone2, listing.phone2);
		setField(R.id.ViewCategory, listing.categoryName);
		setField(R.id.ViewType, listing.typeName);

		// The banner is sent the listing's phone and id, and picks its ad from them.
		advertBanner.showAd(listing.phone, listing.id);
		viewTracker.logViewEvent(listing, "view");
	}

	/** A field the directory does not hold is hidden. */
	private void setField(int id, String text) {
		TextView field = (TextView) findViewById(id);
		field.setText(text);
		field.setTextSize(TypedValue.COMPLEX_UNIT_SP, smartlist.getViewFontSize());
		// A null or empty value hides the whole field, so no blank row is left.
		field.setVisibility((text == null || text.length() == 0) ? View.GONE : View.VISIBLE);
	}

	/**
	 * The buttons and the ad banner (its text or web view too: AdWebViewClient calls this). The
	 * advertised listing is shown; when the list's sort or filter hides it, they are reset.
	 */
	@Override
	public void onClick(View v) {
		AdvertBanner banner;
		switch (v.getId()) {
		case R.id.ButtonCorrection:
			EditContactDialog dialog = new EditContactDialog(this, listing);
			// the dialog's send thread reports back through its owner
			dialog.setOwnerActivity(this);
			dialog.show();
			return;
		case R.id.ButtonSaveContact:
			ContactsHelper.saveContact(this, listing);
			return;
		case R.id.button_ad:
			banner = (AdvertBanner) v;
			break;
		case R.id.button_ad_textview:
		case R.id.button_ad_webview:
			banner = (AdvertBanner) v.getParent();
			break;
		default:
			return;
		}
		// The banner holds a listing id. The store maps it to a row of the current sort and
		// filter.
		int cindex = banner.getCurrentAdId();
		int rindex = store.resolveIndex(cindex);
		// When the filter hides the listing, sort and filter are reset to identity, and the id
		// itself is taken as the row.
		if (rindex < 0 || rindex >= store.matchCount) {
			rindex = cindex;
			store.setSortAndFilter(0, ListingDatabase.IDENTITY_FILTER, 0);
		}
		showListing(rindex);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before the current entry and title are read below.
		smartlist.ensureLoaded(this);
		setContentView(R.layout.view_screen);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(smartlist.getCurrentTitle());

		store = smartlist.getCurrentEntry();
		// Each open is matched by the close in onDestroy.
		store.open(this);
		viewTracker = new ViewTracker();
		viewTracker.acquire(this);

		// The banner is looked up inside the top ad layout.
		advertBanner = (AdvertBanner) findViewById(R.id.layout_top_ad).findViewById(R.id.button_ad);
		advertBanner.start(this, store.adImages);
		advertBanner.setOnClickListener(this);
		findViewById(R.id.ButtonCorrection).setOnClickListener(this);
		findViewById(R.id.ButtonSaveContact).setOnClickListener(this);

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later calls to getIntent then see this intent, not the first one.
		setIntent(intent);
		handleIntent(intent);
	}

	/** Back returns the row shown, so the list scrolls to it (request 99). */
	@Override
	public void onBackPressed() {
		// The result code is the row index, not a success flag. It must be set before super
		// finishes the activity.
		setResult(listingId);
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up goes through onBackPressed so the same result is set.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// A click that arrives after this no longer reaches the activity.
		advertBanner.setOnClickListener(null);
		viewTracker.release();
		store.close(this);
		super.onDestroy();
	}
}
