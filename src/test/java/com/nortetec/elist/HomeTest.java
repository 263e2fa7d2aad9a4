/*
 * Tests the home screen in Robolectric: the disclosure on a first start, the dialog shown when no
 * directory exists, and the row buttons. It also covers the context menu that a row's name opens
 * (info, statistics, move, delete), the options menu, launcher shortcuts and the work scheduled at
 * start. restart() resets smartlist's static fields to mimic a new process, and the daily update
 * and download tests call it too. Helpers idle the main looper before reading dialogs, so anything
 * the activity posted has already run.
 */
package com.nortetec.elist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class HomeTest {

	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		restart();
		// This static belongs to ActivityHome, so restart() does not reset it.
		ActivityHome.currentListName = null;
	}

	/** Clears smartlist's memory, as a new process starts. */
	static void restart() throws Exception {
		// Every static, non-final field becomes 0 if it is an int and null otherwise; a static of
		// another primitive type would make set throw IllegalArgumentException.
		for (Field f : smartlist.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				f.set(null, f.getType() == int.class ? (Object) 0 : null);
			}
		}
	}

	ActivityHome start(Intent intent) {
		return Robolectric.buildActivity(ActivityHome.class, intent).setup().get();
	}

	/** Agreed disclosure, the sample directory and, when named, a copy of it. */
	ActivityHome home(String copy) throws Exception {
		app.getSharedPreferences("smartlist", Context.MODE_PRIVATE).edit().putInt("DisclosureAgreed", 1).commit();
		SampleDirectory.install(app);
		// A copy of maplewood.list under the given name gives home a second directory to list.
		if (copy != null) {
			File dir = new File(ActivityDatabases.getDatabaseDirectory(app));
			Files.copy(new File(dir, "maplewood.list").toPath(), new File(dir, copy + ".list").toPath());
		}
		return start(null);
	}

	static AlertDialog dialog() {
		// The idle lets posted dialogs show first; the result is null when no alert dialog was
		// shown.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Object root, int id) {
		View v = root instanceof AlertDialog ? ((AlertDialog) root).getWindow().getDecorView() : (View) root;
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Positions of the items in the row's context menu, used with clickOnItem.
	 */
	static final int INFO = 0, STATS = 1, UP = 2, DOWN = 3, DELETE = 4; // menu_home_context

	/** Touches the row's name and picks the item of the context menu it brings up. */
	static void menu(ActivityHome home, int row, int item) {
		View root = home.getWindow().getDecorView();
		// Without a measure and layout pass the list has no child rows, and getChildAt would
		// return null.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		home.listView.getChildAt(row).findViewById(R.id.DatabaseName).performClick();
		shadowOf(dialog()).clickOnItem(item);
	}

	static String started(ActivityHome home) {
		// Each call takes the next started activity off the queue, so one start can be checked
		// only once.
		return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstStartShowsDisclosureThenHome() throws Exception {
		SampleDirectory.install(app);
		ActivityHome home = start(null);
		AlertDialog d = dialog();
		assertEquals(app.getString(R.string.disclosure_title), shadowOf(d).getTitle().toString());
		// While the disclosure is open, the list is not built yet.
		assertNull(home.listView);
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, smartlist.getDisclosureAgreed());
		// Agreeing stores 1 and restarts home by starting a new ActivityHome and finishing this
		// one.
		assertEquals(ActivityHome.class.getName(), started(home));
		assertTrue(home.isFinishing());

		ShadowAlertDialog.reset();
		restart();
		ActivityHome again = start(null);
		// Once agreed, a new process goes straight to the list of the one installed directory.
		assertNull(dialog());
		assertEquals(1, again.listView.getCount());
	}

	@Test
	public void noDirectoryOffersDownloadsOrExit() throws Exception {
		app.getSharedPreferences("smartlist", Context.MODE_PRIVATE).edit().putInt("DisclosureAgreed", 1).commit();
		ActivityHome home = start(null);
		AlertDialog d = dialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("There are no databases installed"));
		click(d, DialogInterface.BUTTON_POSITIVE);
		// The positive button sends the user to the databases screen; the negative button below
		// exits without starting anything.
		assertEquals(ActivityDatabases.class.getName(), started(home));
		assertTrue(home.isFinishing());

		ActivityHome exit = start(null);
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(exit.isFinishing());
		assertNull(shadowOf(exit).getNextStartedActivity());
	}

	@Test
	public void rowsOpenWhiteAndYellowPages() throws Exception {
		for (int button : new int[] {R.id.ButtonWhitePages, R.id.ButtonYellowPages}) {
			// Each round resets statics, so the second button is tested on a fresh start.
			restart();
			ActivityHome home = home(null);
			View row = home.listView.getAdapter().getView(0, null, home.listView);
			assertEquals("Maplewood", text(row, R.id.DatabaseName));
			row.findViewById(button).performClick();
			Intent list = shadowOf(home).getNextStartedActivity();
			assertEquals(ActivityList.class.getName(), list.getComponent().getClassName());
			// The yellowPages extra is true only for the yellow-pages button.
			assertEquals(button == R.id.ButtonYellowPages, list.getBooleanExtra("yellowPages", false));
			assertTrue(home.isFinishing());
		}
	}

	@Test
	public void infoShowsVersionsDateExpiryAndYear() throws Exception {
		ActivityHome home = home(null);
		menu(home, 0, INFO);
		AlertDialog d = dialog();
		ListingDatabase db = smartlist.getCurrentEntry();
		assertEquals("Version 1.0", text(d, R.id.ApplicationVersion));
		assertEquals("Directory version 5.02, dated December 2026", text(d, R.id.DatabaseVersion));
		// The data version is used as a day count since the epoch: it adds 365 days and converts
		// to milliseconds, so the expected expiry is one year after it.
		String expiry = DateFormat.getDateInstance(DateFormat.LONG).format(new Date((db.getDataVersion() + 365) * 24L * 3600 * 1000));
		assertTrue(text(d, R.id.ExpirationInfo).contains(expiry));
		assertTrue(text(d, R.id.CopyrightInfo).contains(app.getString(R.string.app_year)));
	}

	@Test
	public void deleteAsksAndKeepsTheLastOne() throws Exception {
		// CurrentList is preset so that the copy named "second" opens as the current directory.
		app.getSharedPreferences("smartlist", Context.MODE_PRIVATE).edit().putString("CurrentList", "second").commit();
		ActivityHome home = home("second");
		int second = smartlist.indexOf("second");
		assertEquals("second", smartlist.getCurrentName());
		assertEquals(2, home.listView.getCount());
		menu(home, second, DELETE);
		AlertDialog d = dialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("\"second\""));
		// The negative button leaves both directories in place.
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, home.listView.getCount());

		menu(home, second, DELETE);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, home.listView.getCount());
		assertEquals("maplewood", smartlist.getItemName(0));
		assertFalse(new File(ActivityDatabases.getDatabaseDirectory(app), "second.list").exists());

		// the home screen starts again, and its banner opens the remaining directory
		Intent restarted = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityHome.class.getName(), restarted.getComponent().getClassName());
		home = start(restarted);
		home.findViewById(R.id.layout_top_ad).findViewById(R.id.button_ad).performClick();
		assertEquals(ActivityList.class.getName(), started(home));
		assertEquals("maplewood", smartlist.getCurrentName());

		menu(home, 0, DELETE);
		// With one directory left, delete shows a toast and never asks.
		assertEquals("You must have one database!", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog().isShowing()); // only the context menu, no question
		assertEquals(1, smartlist.getCount());
	}

	@Test
	public void moveKeepsOrderAcrossStarts() throws Exception {
		ActivityHome home = home("second");
		String first = smartlist.getItemName(0), last = smartlist.getItemName(1);
		// UP on the first row and DOWN on the last row change nothing, so the order is still the
		// same; UP on row 1 then swaps the two.
		menu(home, 0, UP);
		menu(home, 1, DOWN);
		assertEquals(first, smartlist.getItemName(0));
		menu(home, 1, UP);
		assertEquals(last, smartlist.getItemName(0));

		restart();
		ActivityHome again = start(null);
		View row = again.listView.getAdapter().getView(0, null, again.listView);
		// After a restart the new order still holds, and the top row shows the display name of
		// whichever directory moved up.
		assertEquals(last.equals("second") ? "Second" : "Maplewood", text(row, R.id.DatabaseName));
	}

	@Test
	public void statisticsShowTheDirectorysCounts() throws Exception {
		ActivityHome home = home(null);
		menu(home, 0, STATS);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityStatistics.class.getName(), intent.getComponent().getClassName());
		ActivityStatistics stats = Robolectric.buildActivity(ActivityStatistics.class, intent).setup().get();
		StringBuilder shown = new StringBuilder();
		// The statistics screen's texts are joined with '|', so a label and its value appear as
		// "Total records:|n|".
		collect(stats.getWindow().getDecorView(), shown);
		assertTrue(shown.toString(), shown.toString().contains("Maplewood|"));
		assertTrue(shown.toString(), shown.toString().contains("Total records:|" + smartlist.getCurrentEntry().recordTotal + "|"));
	}

	/**
	 * Walks the view tree depth-first, appending each TextView's text before visiting any
	 * children.
	 */
	static void collect(View v, StringBuilder out) {
		if (v instanceof TextView)
			out.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	static void option(ActivityHome home, int id) {
		// Only the item id matters, so the other ActionMenuItem arguments are zeros and an empty
		// title.
		home.onOptionsItemSelected(new ActionMenuItem(home, 0, id, 0, 0, ""));
	}

	/** Keeps the app data of the search that an activity asks for. */
	@Implements(SearchManager.class)
	public static class Searches extends ShadowSearchManager {
		static Bundle appData;
		@Implementation
		protected void startSearch(String query, boolean select, ComponentName activity, Bundle data, boolean global) {
			appData = data;
		}
	}

	@Test
	@Config(shadows = Searches.class)
	public void optionsMenu() throws Exception {
		ActivityHome home = home(null);
		option(home, R.id.help);
		assertEquals("Instructions", shadowOf(dialog()).getTitle().toString());
		option(home, R.id.about);
		AlertDialog about = dialog();
		assertEquals("Version 1.0", text(about, R.id.ApplicationVersion));
		assertTrue(text(about, R.id.CopyrightInfo).contains(app.getString(R.string.app_year)));
		option(home, R.id.disclosure);
		assertEquals(app.getString(R.string.disclosure_title), shadowOf(dialog()).getTitle().toString());

		option(home, R.id.prefs);
		assertEquals(ActivityPrefs.class.getName(), started(home));
		option(home, R.id.partner);
		assertEquals(ActivityContactPicker.class.getName(), started(home));
		option(home, R.id.share);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));
		option(home, R.id.search);
		assertEquals(3, Searches.appData.getInt("SearchTypeKey")); // every directory
	}

	@Test
	public void shortcutOpensTheDirectorysWhitePages() throws Exception {
		home(null).finish();
		ActivityShortcutSelector selector = Robolectric.buildActivity(ActivityShortcutSelector.class).setup().get();
		// Choosing row 0 returns a shortcut named after the directory, with the intent that the
		// launcher would fire.
		selector.getListView().performItemClick(null, 0, 0);
		Intent result = shadowOf(selector).getResultIntent();
		assertEquals("Maplewood", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

		ActivityShortcutSelector launched = Robolectric.buildActivity(ActivityShortcutSelector.class, shortcut).setup().get();
		// Launching that shortcut goes through home, which then opens the white pages (yellowPages
		// false).
		Intent toHome = shadowOf(launched).getNextStartedActivity();
		assertEquals(ActivityHome.class.getName(), toHome.getComponent().getClassName());
		ActivityHome home = start(toHome);
		Intent list = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityList.class.getName(), list.getComponent().getClassName());
		assertFalse(list.getBooleanExtra("yellowPages", true));
	}

	@Test
	public void startSchedulesUpdatesAndStartsCallerId() throws Exception {
		home(null);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// Home schedules AlarmReceiver to repeat once a day and starts CallerIDService.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(CallerIDService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
