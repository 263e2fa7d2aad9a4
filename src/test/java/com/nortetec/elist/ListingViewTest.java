package com.nortetec.elist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nortetec.elist.view.ActivityView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CorrectionsServer;

/** The listing screen over the sample directory. */
@RunWith(AppTestRunner.class)
public class ListingViewTest {

	Application app;
	ListingDatabase store;
	Dialog dialog;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		HomeTest.restart();
		SampleDirectory.install(app);
		ActivityDatabases.loadDatabases(app);
		// The entry of the current directory, used only to turn a name into a row number.
		store = smartlist.loadCurrentEntry(app);
	}

	/** The row of the listing with this name in the open list. */
	int row(String name, String firstName) {
		store.open(app);
		for (int i = 0; i < store.matchCount; i++) {
			Listing l = store.getListing(i);
			if (l.lastName.equals(name) && l.firstName.equals(firstName)) {
				store.close(app);
				return i;
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * The ID extra is a row position in the open list, as row() returns. It is not the listing's
	 * own id.
	 */
	ActivityView open(int row) {
		Intent intent = new Intent(app, ActivityView.class).putExtra("ID", row);
		return Robolectric.buildActivity(ActivityView.class, intent).setup().get();
	}

	static String text(ActivityView view, int id) {
		TextView field = (TextView) view.findViewById(id);
		// A hidden field reads as null, so a test can tell hidden from empty.
		return field.getVisibility() == View.VISIBLE ? field.getText().toString() : null;
	}

	@Test
	public void showsFieldsInViewFontSize() {
		// The size is in sp, so the expected pixel size comes from applyDimension with the same
		// 22.
		smartlist.setViewFontSize(22, app);
		ActivityView view = open(row("Katz", "Yosef"));
		assertEquals("Katz, Yosef & Chana", text(view, R.id.ViewName));
		assertEquals("15 Oak St", text(view, R.id.ViewAddress));
		assertEquals("Oak Hill", text(view, R.id.ViewCity));
		assertEquals("555-202-3333", text(view, R.id.ViewPhone));
		assertEquals("555-302-3333", text(view, R.id.ViewPhone2));
		assertEquals("Residence", text(view, R.id.ViewCategory));
		assertEquals("Home", text(view, R.id.ViewType));
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, app.getResources().getDisplayMetrics());
		assertEquals(size, ((TextView) view.findViewById(R.id.ViewName)).getTextSize(), 0.01);
		// No dialog appears while the directory is current.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ActivityView plumber = open(row("Gold Plumbing", ""));
		assertEquals("Gold Plumbing", text(plumber, R.id.ViewName));
		assertNull(text(plumber, R.id.ViewAddress));
	}

	/** Changes the phone in the correction dialog and sends it; the toast that ends it. */
	String correct(ActivityView view, String phone) throws InterruptedException {
		ShadowToast.reset();
		view.findViewById(R.id.ButtonCorrection).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextPhone)).setText(phone);
		dialog.findViewById(R.id.buttonOK).performClick();
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void correctionPostsChangedFieldsWithOldOnes() throws Exception {
		CorrectionsServer.start();
		// Cleared so that index 0 is this test's form.
		CorrectionsServer.received.clear();
		int katz = row("Katz", "Yosef");
		ActivityView view = open(katz);
		assertEquals("Listing information sent. It will be incorporated in the next release. Thank you.", correct(view, "555-202-9999"));
		assertEquals(1, CorrectionsServer.received.size());
		Map<String, String> form = CorrectionsServer.received.get(0);
		assertEquals("555-202-9999", form.get("phone"));
		assertEquals("555-202-3333", form.get("phone_old"));
		// The old address joins street and city with a newline.
		assertEquals("15 Oak St\nOak Hill", form.get("address_old"));
		assertEquals("maplewood|5.02|" + store.getListing(katz).id, form.get("listingID"));
		assertFalse(dialog.isShowing());

		// unchanged fields send nothing; a refused one keeps the dialog
		assertEquals("No changes made.", correct(view, "555-202-3333"));
		CorrectionsServer.refuse = true;
		try {
			assertEquals("Failed to send data. Please try again later.", correct(view, "555-202-8888"));
		} finally {
			CorrectionsServer.refuse = false;
		}
		assertTrue(dialog.isShowing());
		// Two forms arrive: the first and the refused one. "No changes made." sends nothing.
		assertEquals(2, CorrectionsServer.received.size());
	}

	@Test
	public void viewOfCommercialListingIsTrackedResidentialNot() {
		// Only the commercial listing leaves a view_tracker row.
		open(row("Cohen", "Moshe"));
		open(row("Maplewood Bakery", ""));
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("select listing_code, listing_phone, listing_category, action from view_tracker", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertTrue(c.getString(0).startsWith("maplewood|5.02|"));
		// The phone is stored as a number without dashes: 555-210-1000 becomes 5552101000.
		assertEquals(5552101000L, c.getLong(1));
		assertEquals(1, c.getInt(2));
		assertEquals("view", c.getString(3));
		c.close();
	}

	@Test
	public void adBannerOpensAdvertisedListing() {
		ActivityView view = open(row("Cohen", "Moshe"));
		AdvertBannerWebView web = (AdvertBannerWebView) view.findViewById(R.id.button_ad_webview);
		// The client handles the listing: URL itself, returning true, and the screen switches to
		// the advertised listing.
		assertTrue(new AdWebViewClient(web).shouldOverrideUrlLoading(web, "listing:!1"));
		assertEquals("Shield Insurance Agency", text(view, R.id.ViewName));
	}

	@Test
	public void saveToContactsOpensContactEditor() {
		ActivityView view = open(row("Katz", "Yosef"));
		view.findViewById(R.id.ButtonSaveContact).performClick();
		Intent edit = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertTrue(edit.getData().toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString()));
		// name, both phones and the address
		assertEquals(4, shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());
	}

	/** In a new process, the listing screen that a touch on the list's first row starts, with its dialog, if any. */
	AlertDialog fromListRow() throws Exception {
		// Restarts before building the screens, so the directory's date is checked anew.
		HomeTest.restart();
		ActivityList list = ListTest.open(R.id.ButtonWhitePages);
		ListTest.list(list).performItemClick(null, 0, 0);
		Robolectric.buildActivity(ActivityView.class, shadowOf(list).getNextStartedActivityForResult().intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void anExpiredDirectoryShowsTheNoticeACurrentOneNone() throws Exception {
		// With the disclosure agreed, the only dialog left to appear is the expiry notice.
		app.getSharedPreferences("smartlist", Context.MODE_PRIVATE).edit().putInt("DisclosureAgreed", 1).commit();
		assertNull(fromListRow());

		// the same directory, dated 400 days back
		byte[] data = Files.readAllBytes(SampleDirectory.FILE.toPath());
		int date = ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) + 1 + 564; // record 0 follows the table
		// Both reads are big-endian 16-bit values. The day count is lowered by 400 and written
		// back in place, and the byte cast keeps the low 8 bits.
		int day = ((data[date] & 0xFF) << 8 | (data[date + 1] & 0xFF)) - 400;
		data[date] = (byte) (day >> 8);
		data[date + 1] = (byte) day;
		// Only the installed copy is overwritten; the stubs file stays unchanged for other tests.
		Files.write(new File(app.getFilesDir(), "data/maplewood.list").toPath(), data);
		assertTrue(shadowOf(fromListRow()).getMessage().toString().startsWith("This directory expired on "));
	}
}
