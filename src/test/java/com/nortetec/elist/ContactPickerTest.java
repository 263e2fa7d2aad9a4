package com.nortetec.elist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SmtpStandIn;

@RunWith(AppTestRunner.class)
public class ContactPickerTest {

	/** The device's contacts: id, name, has phone, then e(mail), m(obile) or h(ome) values. */
	public static final class ContactsStore extends ContentProvider {
		/**
		 * Cara has no values after her flag, so both data queries return nothing for her. Anna
		 * carries both a mobile and a home number.
		 */
		static final Object[][] PEOPLE = {
			{1, "Anna", "1", "e:anna@example.com", "m:+1 555-0101", "h:555-0199"},
			{2, "Ben", "0", "e:ben@example.com"},
			{3, "Cara", "0"},
			{4, "Dan", "1", "m:555-0104"},
			{5, "Eve", "1", "m:555-0105"},
		};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The contacts URI returns one row per person built from the first three columns only,
			// in array order.
			if (uri.equals(Contacts.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
				for (Object[] p : PEOPLE) c.addRow(new Object[] {p[0], p[1], p[2]});
				return c;
			}
			// Any other URI is taken as a per-contact data query: the email URI yields "e:"
			// values, and everything else yields the phone values.
			boolean emails = uri.equals(Email.CONTENT_URI);
			// The contact id is the digits left in the selection string, so "contact_id=4" gives
			// 4. A selection with no digits would make parseInt throw NumberFormatException.
			int id = Integer.parseInt(selection.replaceAll("\\D", ""));
			MatrixCursor c = new MatrixCursor(new String[] {Email.DATA, Phone.TYPE});
			for (Object[] p : PEOPLE)
				for (int i = 3; p[0].equals(id) && i < p.length; i++) {
					String d = (String) p[i];
					// The prefix test splits values: an email query keeps only "e:" entries, and a
					// phone query keeps "m:" and "h:" entries.
					if (d.startsWith("e:") == emails)
						c.addRow(new Object[] {d.substring(2), d.startsWith("m:") ? Phone.TYPE_MOBILE : Phone.TYPE_HOME});
				}
			return c;
		}

		/**
		 * The remaining provider methods do nothing; onCreate returns true so the provider is
		 * treated as started.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private SmtpStandIn mailServer;

	@Before
	public void setUp() throws Exception {
		// Registering under ContactsContract.AUTHORITY makes the picker's content-resolver queries
		// reach ContactsStore.
		Robolectric.buildContentProvider(ContactsStore.class).create(ContactsContract.AUTHORITY);
		// The stored value is the hash of the Skip row's label, and it makes Ben's Skip row
		// preselected (index 1) when the list loads.
		ActivityContactPicker.saveSharing(context, 2, "Do not send".hashCode()); // Ben: Skip chosen before
		ActivityContactPicker.saveSharing(context, 4, -1); // Dan: sent before
		mailServer = SmtpStandIn.start("me@gmail.com", "secret");
	}

	@After
	public void tearDown() throws Exception {
		mailServer.stop();
	}

	/**
	 * Polls up to 400 times at 25 ms, about 10 seconds, idling the main looper each round so
	 * posted callbacks run. The final assert fails the test if the condition never became true.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** Starts the picker, waits for the contacts to load and opens the partner list. */
	private ActivityContactPicker openList() throws Exception {
		// setup() runs the activity through resume; the latest dialog at that point is the loading
		// dialog, whose closing marks the contacts as loaded.
		ActivityContactPicker picker = Robolectric.buildActivity(ActivityContactPicker.class).setup().get();
		final Dialog loading = ShadowDialog.getLatestDialog();
		await(() -> !loading.isShowing());
		picker.findViewById(R.id.buttonPartner).performClick();
		return picker;
	}

	/**
	 * Opens the login dialog with the send button; with a null user the fields are left as the
	 * picker filled them, so a test can read the stored login.
	 */
	private static Dialog login(ActivityContactPicker picker, String user, String password) {
		picker.findViewById(R.id.send_Button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (user != null) {
			((EditText) dialog.findViewById(R.id.userName)).setText(user);
			((EditText) dialog.findViewById(R.id.userPassword)).setText(password);
			dialog.findViewById(R.id.buttonSend).performClick();
		}
		return dialog;
	}

	/**
	 * Each row reads as name, the phones list's toString and the selected index, then ';'.
	 * "Ben[Email: …, Skip: Do not send]1;" means Ben's Skip row is chosen.
	 */
	private static String listed(ActivityContactPicker picker) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < picker.listView.getCount(); i++) {
			Contact c = (Contact) picker.listView.getItemAtPosition(i);
			b.append(c.name).append(c.phones).append(c.adapter.getSelected()).append(';');
		}
		return b.toString();
	}

	@Test
	public void contactsLoadWithTheirStoredChoice() throws Exception {
		// Anna's home number 555-0199 is not offered, only her mobile; Anna and Eve default to row
		// 0.
		ActivityContactPicker picker = openList();
		// Cara has no address, Dan was sent to before; Ben's stored choice preselects Skip.
		assertEquals("Anna[Email: anna@example.com, Mobile: +1 555-0101, Skip: Do not send]0;"
				+ "Ben[Email: ben@example.com, Skip: Do not send]1;"
				+ "Eve[Mobile: 555-0105, Skip: Do not send]0;", listed(picker));
	}

	@Test
	public void selectAllUnselectAllAndLaterSaveTheChoices() throws Exception {
		final ActivityContactPicker picker = openList();
		final Button select = (Button) picker.findViewById(R.id.select_Button);
		// After select all, Ben's stored Skip gives way to row 0, his email.
		select.performClick();
		await(() -> select.getText().toString().equals(picker.getString(R.string.unselect_all)));
		assertTrue(listed(picker).contains("Ben[Email: ben@example.com, Skip: Do not send]0;"));
		// The second click reverts the button label; "later" then saves the choices and finishes
		// the picker.
		select.performClick();
		await(() -> select.getText().toString().equals(picker.getString(R.string.select_all)));
		picker.findViewById(R.id.later_Button).performClick();
		await(picker::isFinishing);

		ArrayList<Contact> again = new ArrayList<Contact>();
		ActivityContactPicker.loadContacts(again, context, null);
		// The last row of each contact's list is Skip, so phones.size() - 1 checks that every
		// reloaded contact kept Skip as its saved choice.
		for (Contact c : again) assertEquals(c.name, c.phones.size() - 1, c.adapter.getSelected());
	}

	@Test
	public void sendMailsAndTextsRemembersThemAndStoresTheLogin() throws Exception {
		ActivityContactPicker picker = openList();
		Dialog dialog = login(picker, "me@gmail.com", "secret");
		// A login the server accepts closes the dialog.
		assertTrue(!dialog.isShowing());
		await(picker::isFinishing);

		// Only Anna had an email row selected; Ben kept Skip, so exactly one mail goes out.
		assertEquals(1, mailServer.received.size());
		SmtpStandIn.Mail mail = mailServer.received.get(0);
		assertEquals("[anna@example.com]", mail.to.toString());
		assertTrue(mail.data.contains("Subject: " + picker.getString(R.string.share_message_title)));
		assertTrue(mail.data.contains(picker.getString(R.string.share_message)));
		// Eve's "555-0105" arrives as "5550105" with the dash removed; Anna was mailed, so Eve's
		// is the last text.
		assertEquals("5550105", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

		// Anna and Eve are remembered as sent: the statistics count 4 contacts, 3 of them sent.
		final SharedPreferences prefs = context.getSharedPreferences("smartlist", Context.MODE_PRIVATE);
		// The test waits for the key to appear rather than reading it at once, so a late write is
		// still seen.
		await(() -> prefs.contains("LastContactShareSecond"));
		assertEquals(4, prefs.getInt("LastContactShareFirst", 0));
		assertEquals(3, prefs.getInt("LastContactShareSecond", 0));
		// The stored password is the encrypted form; decrypting with the picker's key must return
		// "secret".
		assertEquals("secret", CipherUtil.decrypt(picker.key, prefs.getString("UserEmailPassword", "")));
		// each value has its own salt and IV, so the same text never reads the same
		assertNotEquals(prefs.getString("UserEmailPassword", ""), CipherUtil.encrypt(picker.key, "secret"));

		// The next send's login dialog comes up filled with the stored login.
		dialog = login(openList(), null, null);
		assertEquals("me@gmail.com", ((TextView) dialog.findViewById(R.id.userName)).getText().toString());
		assertEquals("secret", ((TextView) dialog.findViewById(R.id.userPassword)).getText().toString());
	}

	@Test
	public void wrongPasswordIsRefusedAndSkipSendsTextsOnly() throws Exception {
		ActivityContactPicker picker = openList();
		// The server refuses the login, so a toast reports it and the dialog stays open for
		// another try.
		Dialog dialog = login(picker, "me@gmail.com", "wrong");
		assertEquals("Invalid username/password", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// Skip closes the login and goes on with the texts alone.
		dialog.findViewById(R.id.buttonSkip).performClick();
		await(picker::isFinishing);
		assertEquals(0, mailServer.received.size());
		assertEquals("5550105", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// Eve got her text and is no longer listed; Anna's mail was not sent, so she still is.
		ArrayList<Contact> again = new ArrayList<Contact>();
		ActivityContactPicker.loadContacts(again, context, null);
		// Two contacts remain: Anna, whose mail never went, and Ben, whose choice is still Skip.
		assertEquals(2, again.size());
		assertEquals("Anna", again.get(0).name);
	}
}
