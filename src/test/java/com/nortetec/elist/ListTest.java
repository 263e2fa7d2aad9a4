/*
 * Robolectric tests that drive ActivityList through its sort and filter menus, its lookup box, row
 * clicks, the yellow pages category spinners, the add-listing dialog and the page switch buttons,
 * and that check the business registration screen. Before each test, setUp stores DisclosureAgreed
 * as 1 and installs the sample directory, so the expected counts and rows all come from its 35
 * listings. The helpers open the list as the home screen's buttons do. After each action they run
 * the main looper idle, and for the lookup the adapter's own looper as well, so results produced
 * on other queues are in place before anything is asserted.
 */
package com.nortetec.elist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.nortetec.elist.view.ActivityView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CorrectionsServer;

@RunWith(AppTestRunner.class)
public class ListTest {

	/**
	 * Set in setUp and used for the preferences and for the database directory.
	 */
	Application app;

	@Before
	public void setUp() throws Exception {
		// a spinner selection is reported as on a device: once, after layout
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		app = RuntimeEnvironment.getApplication();
		HomeTest.restart();
		// DisclosureAgreed of 1 is the value StartApp treats as already agreed, so the home screen
		// opens without the disclosure dialog. commit writes synchronously, so the value is stored
		// before any activity reads it.
		app.getSharedPreferences("smartlist", Context.MODE_PRIVATE).edit().putInt("DisclosureAgreed", 1).commit();
		// Copies the sample directory into filesDir/data each time, replacing any copy a test
		// renamed or changed.
		SampleDirectory.install(app);
	}

	/** The list as the home screen's white or yellow pages button starts it. */
	static ActivityList open(int button) {
		return started(button).get();
	}

	/**
	 * Returns the controller instead of the activity so a test can pause it or send it a new
	 * intent.
	 */
	static ActivityController<ActivityList> started(int button) {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		// Inflates the home list's first row afresh and clicks the button inside it. The home
		// activity only records the intent it starts, which the next line reads back.
		home.listView.getAdapter().getView(0, null, home.listView).findViewById(button).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// visible attaches the window and lays out the views. The real spinner selection set in
		// setUp reports only after that layout.
		return Robolectric.buildActivity(ActivityList.class, intent).setup().visible();
	}

	/**
	 * Runs every task queued on the main looper. select, type and the tests call it after each
	 * action that posts work.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ContactsListView list(ActivityList a) {
		return (ContactsListView) a.findViewById(R.id.ListView);
	}

	static ListingRowView row(ActivityList a, int position) {
		// A null convertView inflates a new row, so each call shows the adapter's current data
		// rather than a recycled view.
		return (ListingRowView) list(a).getAdapter().getView(position, null, list(a));
	}

	static String text(ActivityList a, int position) {
		ListingRowView r = row(a, position);
		// Gives "primary | secondary", for example "Adler, Yaakov | 555-201-3456" in name order.
		// In phone order the two parts swap, as in "555-201-1234 | Cohen, Moshe".
		return r.primaryText + " | " + r.secondaryText;
	}

	static Menu menu(ActivityList a) {
		// A new MenuBuilder is built and prepared on each call, so the checked and visible states
		// reflect the activity's current sort, filter and page.
		MenuBuilder m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	static void select(ActivityList a, int id) {
		// Hands the found item to onOptionsItemSelected as a tap would, then idles so the reloaded
		// list is counted.
		a.onOptionsItemSelected(menu(a).findItem(id));
		idle();
	}

	/** Types into LookupText and waits for the lookup looper's answer. */
	static void type(ActivityList a, String text) {
		((EditText) a.findViewById(R.id.LookupText)).setText(text);
		// The lookup is answered on the lookupHandler's looper, which is idled first. Idling the
		// main looper only after that runs what the lookup handed back; the reverse order would
		// leave the result waiting.
		shadowOf(((ContactsAdapter) list(a).getAdapter()).lookupHandler.getLooper()).idle();
		idle();
	}

	static int bold(ListingRowView r, String field) throws Exception {
		// matchStart and matchEnd are private ints on the row, so they are read by reflection.
		Field f = ListingRowView.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.getInt(r);
	}

	@Test
	public void whitePagesRowsAndSortOrders() throws Exception {
		ActivityList a = open(R.id.ButtonWhitePages);
		// Name order is the default: all 35 listings, with Adler first.
		assertEquals(35, list(a).getCount());
		assertEquals("Adler, Yaakov | 555-201-3456", text(a, 0));
		select(a, R.id.lastspouse);
		// The spouse sort moves Rivka's listing to position 6 under her own name.
		assertEquals("Cohen, Rivka | 555-201-1234", text(a, 6));
		select(a, R.id.phonename);
		assertEquals("555-201-1234 | Cohen, Moshe", text(a, 0));
		// The chosen sort is the checked item in a freshly prepared menu.
		assertTrue(menu(a).findItem(R.id.phonename).isChecked());
		select(a, R.id.addressname);
		assertEquals("3 2nd St | Levine, Menachem", text(a, 0));
		// Address order sorts on the full address text, apartment included.
		assertEquals("45 Oak St Apt 3B | Cohen, Dovid", text(a, 26));
		select(a, R.id.lastfirst);
		assertEquals("Cohen, Moshe | 555-201-1234", text(a, 6));

		// the medical directory draws its emergency row bold, and only that one, in a reused row
		File dir = new File(ActivityDatabases.getDatabaseDirectory(app));
		// Renaming the installed file and restarting makes the same listings load under the
		// medical directory's name.
		new File(dir, "maplewood.list").renameTo(new File(dir, "hatzolah-medical.list"));
		HomeTest.restart();
		a = open(R.id.ButtonWhitePages);
		ListingRowView r = null;
		for (int i = 0; i < list(a).getCount(); i++) {
			// Passing the previous row back in as convertView reuses one view. The check then
			// fails if bold set for a Maplewood Hatzolah row is left on when the view shows
			// another listing. The message is the row's name.
			r = (ListingRowView) list(a).getAdapter().getView(i, r, list(a));
			assertEquals(r.primaryText, r.primaryText.startsWith("Maplewood Hatzolah"), r.getTypeface() != null && r.getTypeface().getStyle() == Typeface.BOLD);
		}
	}

	@Test
	public void filterMenuNarrowsTheList() {
		ActivityList a = open(R.id.ButtonWhitePages);
		int[] ids = {R.id.filter_commercial, R.id.filter_residential, R.id.filter_mosdos, R.id.filter_shuls, R.id.filter_all};
		// Paired with ids by index. The four filters give 15, 14, 3 and 3 rows, and filter_all
		// restores all 35.
		int[] counts = {15, 14, 3, 3, 35};
		for (int i = 0; i < ids.length; i++) {
			select(a, ids[i]);
			assertEquals(counts[i], list(a).getCount());
			assertTrue(menu(a).findItem(ids[i]).isChecked());
		}
		select(a, R.id.filter_shuls);
		assertEquals("Congregation Ahavas Achim | 555-230-1000", text(a, 0));
	}

	@Test
	public void lookupNarrowsByLastNameOrInitialAndName() throws Exception {
		ActivityList a = open(R.id.ButtonWhitePages);
		// In name order the lookup filters the list; the count drops to the three Cohen listings.
		type(a, "Coh");
		assertEquals(3, list(a).getCount());
		assertEquals("Cohen, Aaron | 555-204-2020", text(a, 0));
		assertEquals(3, bold(row(a, 0), "matchStart"));
		// A leading initial plus a last-name prefix narrows to one listing, whose item id is 6.
		type(a, "mcoh");
		assertEquals(1, list(a).getCount());
		assertEquals("Cohen, Moshe", row(a, 0).primaryText);
		assertEquals(6, list(a).getAdapter().getItemId(0));
		// "Cohen, " is seven characters long, so index 7 is the M of Moshe.
		assertEquals(7, bold(row(a, 0), "matchEnd"));	// the M of Moshe
		type(a, "zim");	// the only name under its letter
		assertEquals(1, list(a).getCount());
		assertEquals("Zimmerman, Pinchas | 555-204-1010", text(a, 0));
		type(a, "zz");
		assertEquals(0, list(a).getCount());
		// Clearing the box restores the full list.
		type(a, "");
		assertEquals(35, list(a).getCount());
	}

	@Test
	public void phoneOrderLookupFormatsAndGoesToTheNumber() throws Exception {
		ActivityList a = open(R.id.ButtonWhitePages);
		// In phone order the lookup moves the list instead of filtering it, so the count stays at
		// 35.
		select(a, R.id.phonename);
		type(a, "5552023");
		// Digits are shown with dashes after the third and sixth, so "5552023" reads "555-202-3".
		assertEquals("555-202-3", ((EditText) a.findViewById(R.id.LookupText)).getText().toString());
		assertEquals(35, list(a).getCount());
		// The first row whose number begins 555-202-3 is at position 6, and the list scrolls to
		// it.
		assertEquals(6, list(a).getFirstVisiblePosition());
		assertEquals("555-202-3333 | Katz, Yosef", text(a, 6));
		assertEquals(999, bold(row(a, 6), "matchEnd"));	// nothing bold in a phone row
		// past the last 555-201 number: the first row that shares the most of it
		type(a, "5552019");
		assertEquals(0, list(a).getFirstVisiblePosition());
		// digits past the tenth are dropped
		type(a, "55520212345");
		assertEquals("555-202-1234", ((EditText) a.findViewById(R.id.LookupText)).getText().toString());
	}

	@Test
	public void rowOpensTheListingAndTheListScrollsBack() {
		ActivityList a = open(R.id.ButtonWhitePages);
		type(a, "katz");
		// The Katz lookup leaves one row. Clicking it passes that row's item id, which arrives as
		// the ID extra below.
		list(a).performItemClick(row(a, 0), 0, list(a).getAdapter().getItemId(0));
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ActivityView.class.getName(), started.intent.getComponent().getClassName());
		// The listing opens for a result with request code 99, so its answer comes back to this
		// activity.
		assertEquals(99, started.requestCode);
		assertEquals(12, started.intent.getIntExtra("ID", -1));

		ActivityView view = Robolectric.buildActivity(ActivityView.class, started.intent).setup().get();
		view.onBackPressed();
		// Moves the clock on 300 ms so delayed work queued by the back press runs. The lookup
		// looper and then the main looper are drained after it, before the result is delivered.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));	// the lookup is cleared
		shadowOf(((ContactsAdapter) list(a).getAdapter()).lookupHandler.getLooper()).idle();
		idle();
		// Delivers the view's own result code, as the system would after back.
		shadowOf(a).receiveResult(started.intent, shadowOf(view).getResultCode(), null);
		idle();
		assertEquals(35, list(a).getCount());
		// With the lookup cleared, the full list is shown again, scrolled back to position 12.
		assertEquals(12, list(a).getFirstVisiblePosition());
	}

	@Test
	public void yellowPagesStepThroughCategories() {
		ActivityController<ActivityList> c = started(R.id.ButtonYellowPages);
		ActivityList a = c.get();
		YellowPagesCategorySelector one = (YellowPagesCategorySelector) a.findViewById(R.id.CategorySpinnerOne);
		YellowPagesCategorySelector two = (YellowPagesCategorySelector) a.findViewById(R.id.CategorySpinnerTwo);
		YellowPagesCategorySelector three = (YellowPagesCategorySelector) a.findViewById(R.id.CategorySpinnerThree);
		// A fresh yellow pages list shows no ad button, no filter menu item, no rows and only the
		// first spinner.
		assertEquals(View.GONE, a.findViewById(R.id.button_ad).getVisibility());
		assertFalse(menu(a).findItem(R.id.filter).isVisible());
		assertEquals(0, list(a).getCount());
		assertEquals(View.GONE, two.getVisibility());

		// With real spinner selection, the selection callback runs only when the looper is idled.
		one.setSelection(1);	// Food
		idle();
		assertEquals(View.VISIBLE, two.getVisibility());
		assertEquals(View.GONE, three.getVisibility());
		assertEquals("Restaurants", two.getItem(4).toString());
		two.setSelection(4);
		idle();
		assertEquals(View.VISIBLE, three.getVisibility());
		assertEquals(3, three.getCount());
		// The third level has three entries; Meat is at position 2 and leaves one listing.
		three.setSelection(2);	// Meat
		idle();
		assertEquals(1, list(a).getCount());
		assertEquals("Grill House | 555-210-5000", text(a, 0));

		// Choosing a second-level entry that has no children hides the third spinner and lists
		// that category directly.
		two.setSelection(1);	// Bakeries: no third level
		idle();
		assertEquals(View.GONE, three.getVisibility());
		assertEquals("Maplewood Bakery | 555-210-1000", text(a, 0));
		// a new intent sets the spinners up again, showing the categories chosen
		c.pause().newIntent(a.getIntent());
		assertEquals(1, one.getSelectedItemPosition());
		assertEquals(1, two.getSelectedItemPosition());
		c.resume();
		// the white pages drop the yellow pages category
		assertEquals(35, list(open(R.id.ButtonWhitePages)).getCount());
	}

	/**
	 * HomeTest.Searches captures the app data of the search that is started.
	 */
	@Test
	@Config(shadows = HomeTest.Searches.class)
	public void menuHelpRegisterPartnerSearch() {
		ActivityList a = open(R.id.ButtonWhitePages);
		select(a, R.id.help);
		assertEquals("Instructions", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		select(a, R.id.register);
		assertEquals(ActivityRegisterBusiness.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		select(a, R.id.partner);
		assertEquals(ActivityContactPicker.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		select(a, R.id.search);
		// SearchTypeKey 1 is the value SearchTest uses to search only the open directory.
		assertEquals(1, HomeTest.Searches.appData.getInt("SearchTypeKey")); // the open directory
	}

	/** Clicks the add dialog's send button and waits for the toast that answers it. */
	static String send(ActivityList a, String lastName) throws Exception {
		// Opens the add dialog through the menu, as the user would.
		select(a, R.id.add);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editTextNameLast)).setText(lastName);
		// Cleared first, so a toast left over from earlier cannot end the wait.
		ShadowToast.reset();
		d.findViewById(R.id.buttonOK).performClick();
		// The answer comes from another thread, so the loop sleeps and idles for up to 200 rounds
		// of 50 ms, about 10 seconds. It returns null if no toast appears in that time.
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void addSendsANewListing() throws Exception {
		CorrectionsServer.start();
		// The server keeps every form it received, so only entries from this index on belong to
		// this test.
		int before = CorrectionsServer.received.size();
		assertEquals("Listing information sent. It will be incorporated in the next release. Thank you.",
				send(open(R.id.ButtonWhitePages), "Newman"));
		Map<String, String> form = CorrectionsServer.received.get(before);
		assertEquals("Newman", form.get("lastName"));
		assertEquals("maplewood|5.02|-1", form.get("listingID"));
	}

	@Test
	public void registerScreenPageAndButtons() {
		ActivityRegisterBusiness r = Robolectric.buildActivity(ActivityRegisterBusiness.class).setup().get();
		assertEquals("http://registration.example/register/yp/advert",
				shadowOf((WebView) r.findViewById(R.id.webview)).getLastLoadedUrl());
		// The phone button starts a dial intent with the business line as a tel: URI.
		r.findViewById(R.id.buttonPhone).performClick();
		Intent dial = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100100", dial.getDataString());
		r.findViewById(R.id.buttonMessage).performClick();
		// The message button starts a chooser; the ACTION_SEND it offers is carried in
		// EXTRA_INTENT.
		Intent send = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "register@vendor.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(r.getString(R.string.register_message), send.getStringExtra(Intent.EXTRA_TEXT));
		// Cancel finishes the screen.
		r.findViewById(R.id.buttonCancel).performClick();
		assertTrue(r.isFinishing());
	}

	@Test
	public void switchButtonSwapsPagesAndUpAndBackReturnHome() {
		ActivityList a = open(R.id.ButtonWhitePages);
		View toYellow = a.findViewById(R.id.switch_to_yellow);
		assertEquals(View.VISIBLE, toYellow.getVisibility());
		// A long press only shows a toast naming the target page; the plain click then starts the
		// other page.
		toYellow.performLongClick();
		assertEquals("Yellow Pages", ShadowToast.getTextOfLatestToast());
		toYellow.performClick();
		Intent yellow = shadowOf(a).getNextStartedActivity();
		assertTrue(yellow.getBooleanExtra("yellowPages", false));

		ActivityList y = Robolectric.buildActivity(ActivityList.class, yellow).setup().visible().get();
		y.findViewById(R.id.switch_to_white).performLongClick();
		assertEquals("White Pages", ShadowToast.getTextOfLatestToast());
		y.findViewById(R.id.switch_to_white).performClick();
		// The default of true makes this fail when the extra is missing, not only when it is true.
		assertFalse(shadowOf(y).getNextStartedActivity().getBooleanExtra("yellowPages", true));

		// An ActionMenuItem with id android.R.id.home is what the action bar's Up button sends.
		a.onOptionsItemSelected(new ActionMenuItem(a, 0, android.R.id.home, 0, 0, "Up"));
		assertEquals(ActivityHome.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		// Back from a list behaves like Up: it starts home and finishes the list.
		y.onBackPressed();
		assertEquals(ActivityHome.class.getName(), shadowOf(y).getNextStartedActivity().getComponent().getClassName());
		assertTrue(y.isFinishing());
	}
}
