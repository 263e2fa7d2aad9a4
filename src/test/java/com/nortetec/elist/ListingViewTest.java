package com.nortetec.elist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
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

/** The listing screen (issue 7) over the sample directory. */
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

	ActivityView open(int row, int showExpiration) {
		Intent intent = new Intent(app, ActivityView.class).putExtra("ID", row).putExtra("SHOWEXPIRATION", showExpiration);
		return Robolectric.buildActivity(ActivityView.class, intent).setup().get();
	}

	static String text(ActivityView view, int id) {
		TextView field = (TextView) view.findViewById(id);
		return field.getVisibility() == View.VISIBLE ? field.getText().toString() : null;
	}

	@Test
	public void showsFieldsInViewFontSizeAndBackReturnsRow() {
		smartlist.setViewFontSize(22, app);
		int katz = row("Katz", "Yosef");
		ActivityView view = open(katz, 0);
		assertEquals("Katz, Yosef & Chana", text(view, R.id.ViewName));
		assertEquals("15 Oak St", text(view, R.id.ViewAddress));
		assertEquals("Oak Hill", text(view, R.id.ViewCity));
		assertEquals("555-202-3333", text(view, R.id.ViewPhone));
		assertEquals("555-302-3333", text(view, R.id.ViewPhone2));
		assertEquals("Residence", text(view, R.id.ViewCategory));
		assertEquals("Home", text(view, R.id.ViewType));
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, app.getResources().getDisplayMetrics());
		assertEquals(size, ((TextView) view.findViewById(R.id.ViewName)).getTextSize(), 0.01);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		view.onBackPressed();
		assertEquals(katz, shadowOf(view).getResultCode());
		assertTrue(view.isFinishing());

		ActivityView plumber = open(row("Gold Plumbing", ""), 0);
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
		CorrectionsServer.received.clear();
		int katz = row("Katz", "Yosef");
		ActivityView view = open(katz, 0);
		assertEquals("Listing information sent. It will be incorporated in the next release. Thank you.", correct(view, "555-202-9999"));
		assertEquals(1, CorrectionsServer.received.size());
		Map<String, String> form = CorrectionsServer.received.get(0);
		assertEquals("555-202-9999", form.get("phone"));
		assertEquals("555-202-3333", form.get("phone_old"));
		assertEquals("15 Oak St\nOak Hill", form.get("address_old"));
		assertEquals("maplewood|5.02|" + store.getListing(katz).index, form.get("listingID"));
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
		assertEquals(2, CorrectionsServer.received.size());
	}

	@Test
	public void viewOfCommercialListingIsTrackedResidentialNot() {
		open(row("Cohen", "Moshe"), 0);
		open(row("Maplewood Bakery", ""), 0);
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("select listing_code, listing_phone, listing_category, action from view_tracker", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertTrue(c.getString(0).startsWith("maplewood|5.02|"));
		assertEquals(5552101000L, c.getLong(1));
		assertEquals(1, c.getInt(2));
		assertEquals("view", c.getString(3));
		c.close();
	}

	@Test
	public void adBannerOpensAdvertisedListing() {
		ActivityView view = open(row("Cohen", "Moshe"), 0);
		AdvertBannerWebView web = (AdvertBannerWebView) view.findViewById(R.id.button_ad_webview);
		assertTrue(new AdWebViewClient(web).shouldOverrideUrlLoading(web, "listing:!1"));
		assertEquals("Shield Insurance Agency", text(view, R.id.ViewName));
	}

	@Test
	public void saveToContactsOpensContactEditor() {
		ActivityView view = open(row("Katz", "Yosef"), 0);
		view.findViewById(R.id.ButtonSaveContact).performClick();
		Intent edit = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertTrue(edit.getData().toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString()));
		// name, both phones and the address
		assertEquals(4, shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());
	}

	@Test
	public void expirationNoticeOnlyWhenAsked() {
		open(row("Katz", "Yosef"), 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ExpiryChecker.getExpiryMessage(),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
