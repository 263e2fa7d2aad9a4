/*
 * Robolectric tests of caller ID: a ringing listed number gets a popup, a notification and a
 * temporary contact, while unknown, short or already-saved numbers get nothing; the daily cleanup
 * deletes temporary contacts whose call is not logged; a popup's drag and pinch carry over to the
 * next call; and the preferences screen saves, reloads and can switch caller ID off. Two small
 * content providers answer the contacts and call log authorities from static collections, which
 * the tests fill and inspect. Calls reach the running service as phone state broadcasts, each
 * followed by idling the main looper.
 */
package com.nortetec.elist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(AppTestRunner.class)
public class CallerIdTest {

	/** The device's contacts store: numbers it holds, what is inserted (id: place + 1) and deleted. */
	public static class Contacts extends ContentProvider {
		/**
		 * Numbers the phone lookup reports as contacts, matched against the last path segment of
		 * the query URI.
		 */
		static final Set<String> known = new HashSet<String>();
		static final List<ContentValues> inserted = new ArrayList<ContentValues>();
		static final Set<String> deleted = new HashSet<String>();
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Builds a two-value row for each inserted contact holding the column p[1], so the
			// projection must name two columns: the id first, then the column asked for.
			if (uri.getPath().equals("/raw_contacts")) {
				MatrixCursor raw = new MatrixCursor(p);
				for (int i = 0; i < inserted.size(); i++)
					if (inserted.get(i).containsKey(p[1])) raw.addRow(new Object[] { i + 1, inserted.get(i).get(p[1]) });
				return raw;
			}
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "title" });
			// Any other query is a number lookup: one row if the number is known, else none.
			if (known.contains(uri.getLastPathSegment())) cursor.addRow(new Object[] { 1, "" });
			return cursor;
		}
		@Override public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			// The returned id is the list size after the add, the place plus one; e.g. the first
			// insert gets id 1, which tempContact reports.
			return ContentUris.withAppendedId(uri, inserted.size());
		}
		@Override public String getType(Uri uri) { return null; }
		/**
		 * Records the first selection argument as the deleted id.
		 */
		@Override public int delete(Uri uri, String s, String[] a) { deleted.add(a[0]); return 1; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The device's call log: the numbers in it. */
	public static class Calls extends ContentProvider {
		/**
		 * Each number in the log is returned with the same fixed time, again in a two-column row.
		 */
		static final List<String> logged = new ArrayList<String>();
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(p);
			for (String number : logged) cursor.addRow(new Object[] { number, 1700000000000L });
			return cursor;
		}
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static final String LISTED = "555-201-1234";
	Application app;
	/**
	 * Kept so a later start command can reach the same running service.
	 */
	ServiceController<CallerIDService> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		HomeTest.restart();
		// These sets are static, so they are emptied here before each test.
		Contacts.known.clear();
		Contacts.inserted.clear();
		Contacts.deleted.clear();
		// Registers the contacts provider under ContactsContract.AUTHORITY; the call log provider
		// is registered only by the cleanup test.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		SampleDirectory.install(app);
		ActivityDatabases.loadDatabases(app);
	}

	/** Starts the service the way the app does. */
	CallerIDService startService() {
		// start returns non-null while caller ID is on; the service is then built from the intent
		// it started and run through create and one start command.
		assertNotNull(CallerIDService.start(app));
		controller = Robolectric.buildService(CallerIDService.class, shadowOf(app).getNextStartedService());
		return controller.create().startCommand(0, 1).get();
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idles the main looper so the receivers have run before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void phoneState(String state, String number) {
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4097);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The id of the temporary contact added for this number, or 0. */
	static int tempContact(String number) {
		for (int i = 0; i < Contacts.inserted.size(); i++)
			if (number.equals(Contacts.inserted.get(i).getAsString(ContactsContract.RawContacts.SYNC4))) return i + 1;
		return 0;
	}

	boolean tempContactAdded() {
		return tempContact("5552011234") > 0;
	}

	@Test
	public void ringingListedNumberShowsPopupNotificationAndTempContact() {
		CallerIDService service = startService();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, LISTED);

		assertTrue(service.popup.isAttachedToWindow());
		// The popup joins last name, first name and spouse as the listing screen does.
		assertEquals("Cohen, Moshe & Rivka", text(service.popup, R.id.display_name));
		assertTrue(text(service.popup, R.id.display_number).startsWith("(H) "));
		assertTrue(text(service.popup, R.id.display_number).replaceAll("\\D", "").endsWith("5552011234"));
		assertEquals("Incoming Call", notification().extras.getString(Notification.EXTRA_TITLE));
		assertTrue(tempContactAdded());

		// the end of the call clears both
		CallerIDPopup popup = service.popup;
		// Idle ends the call: the popup is detached, the service drops it and the notification is
		// gone.
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertFalse(popup.isAttachedToWindow());
		assertNull(service.popup);
		assertNull(notification());
	}

	@Test
	public void unknownShortOrContactNumbersDoNothing() {
		CallerIDService service = startService();
		Contacts.known.add("5552011234");
		// An unlisted number, a five-digit number, and the listed number while the lookup reports
		// it as a contact each leave no popup and no notification.
		for (String number : new String[] { "555-999-0000", "12345", LISTED }) {
			phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
			assertNull(number, service.popup);
			assertNull(number, notification());
		}
		assertFalse(tempContactAdded());

		// an outgoing call to a listed number only adds the temporary contact
		Contacts.known.clear();
		broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, LISTED));
		assertNull(service.popup);
		assertTrue(tempContactAdded());
	}

	@Test
	public void dailyCleanupKeepsTheTempContactsWhoseCallIsLogged() throws Exception {
		startService();
		// The "+1 " prefix still matches the listing.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+1 " + LISTED);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555-210-2000");
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertTrue(tempContactAdded());

		// the log keeps the first call only, as the phone wrote it
		Calls.logged.clear();
		Calls.logged.add("+15552011234");
		Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
		Robolectric.buildIntentService(AlarmReceiver.class).create().get().onHandleIntent(new Intent());
		// The log holds only the first call's number, so just the contact for 5552102000 is
		// deleted, by its id.
		assertEquals(Collections.singleton(String.valueOf(tempContact("5552102000"))), Contacts.deleted);
	}

	static MotionEvent touch(int action, float... xy) {
		// Takes x, y pairs, one per pointer, with pointer ids 0, 1 and so on.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void dragAndPinchAreKeptForTheNextCall() {
		CallerIDService service = startService();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, LISTED);
		CallerIDPopup popup = service.popup;

		popup.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
		// Dragging from y 50 to 250 moves the popup down 200, seen as yOffset on the next call.
		popup.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 250));
		popup.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 250));
		popup.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
		// The second pointer's index is shifted into the action of a pointer-down event.
		popup.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 100, 500));
		popup.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300, 100, 700));
		// The pinch spreads the two pointers from 200 to 400 and then 600 apart, leaving a scale
		// of 1.5.
		popup.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300, 100, 900));
		assertEquals(1.5f, popup.fontScale, 0.01f);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

		phoneState(TelephonyManager.EXTRA_STATE_RINGING, LISTED);
		assertEquals(200, service.popup.yOffset);
		assertEquals(1.5f, service.popup.fontScale, 0.01f);
		TextView name = (TextView) service.popup.findViewById(R.id.display_name);
		// The name's text size is 1.5 times 16 sp in pixels.
		assertEquals(1.5f * 16 * app.getResources().getDisplayMetrics().scaledDensity, name.getTextSize(), 0.5f);
	}

	@Test
	public void preferencesAreSavedAndReadBack() {
		ActivityController<ActivityPrefs> prefs = Robolectric.buildActivity(ActivityPrefs.class).setup();
		ActivityPrefs screen = prefs.get();
		assertEquals("16", screen.listViewSizeText.getText().toString());
		screen.callerIdNotificationBox.setChecked(false);
		screen.callerIdAlignSpinner.setSelection(0);
		// Progress 6 shows 14 on the list bar and progress 12 is saved as 20 on the details bar,
		// eight more in each case.
		screen.listViewSizeBar.setProgress(6);
		screen.detailsViewSizeBar.setProgress(12);
		assertEquals("14", screen.listViewSizeText.getText().toString());
		// Pausing saves the options and starts the service with ACTION_RELOAD.
		prefs.pause().stop().destroy();

		SharedPreferences options = app.getSharedPreferences("smartlistOptions", Context.MODE_PRIVATE);
		assertFalse(options.getBoolean("CallerIDNotification", true));
		assertEquals(0x31, options.getInt("CallerIDToastGravity", 0));
		assertEquals(20, app.getSharedPreferences("smartlist", Context.MODE_PRIVATE).getInt("ViewFontSize", 0));
		assertEquals(CallerIDService.ACTION_RELOAD, shadowOf(app).getNextStartedService().getIntExtra(CallerIDService.ACTION, -1));

		screen = Robolectric.buildActivity(ActivityPrefs.class).setup().get();
		assertFalse(screen.callerIdNotificationBox.isChecked());
		assertTrue(screen.callerIdPopupBox.isChecked());
		assertEquals(0, screen.callerIdAlignSpinner.getSelectedItemPosition());
		assertEquals(14, smartlist.getListFontSize());
		assertEquals("20", screen.detailsViewSizeText.getText().toString());
	}

	@Test
	public void callerIdOffSilencesCalls() {
		CallerIDService service = startService();
		ActivityController<ActivityPrefs> prefs = Robolectric.buildActivity(ActivityPrefs.class).setup();
		prefs.get().callerIdEnableBox.setChecked(false);
		// Unchecking caller ID hides the rest of its options.
		assertEquals(View.GONE, prefs.get().callerIdLayout.getVisibility());
		prefs.pause();

		// leaving the screen tells the running service
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, LISTED);
		assertNull(service.popup);
		assertNull(notification());
		// While caller ID is off, start does not start the service.
		assertNull(CallerIDService.start(app));
	}
}
