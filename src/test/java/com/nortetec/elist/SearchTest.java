/*
 * Tests ActivitySearch over two directories. setUp installs the sample directory, copies it to
 * oakdale.list, reloads the directory list and opens oakdale, so every listing exists twice and
 * the rows differ only in the directory column. search builds an ACTION_SEARCH intent that carries
 * SearchTypeKey only when a type is given: 1 searches the open directory and 3 searches every
 * directory. rows waits for the title that marks the end of the search and then reads each row's
 * three text views.
 */
package com.nortetec.elist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nortetec.elist.view.ActivityView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** ActivitySearch and SearchTask over the sample directory and a copy of it. */
@RunWith(AppTestRunner.class)
public class SearchTest {

	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		HomeTest.restart();
		SampleDirectory.install(app);
		File dir = new File(ActivityDatabases.getDatabaseDirectory(app));
		// Copied byte for byte, so the second directory holds the same listings as the first.
		Files.copy(new File(dir, "maplewood.list").toPath(), new File(dir, "oakdale.list").toPath());
		// The directory list is reloaded after the copy so that indexOf can find oakdale.
		ActivityDatabases.loadDatabases(app);
		smartlist.selectEntry(smartlist.indexOf("oakdale"), false);
	}

	static Intent search(String query, Integer type) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		// A null type leaves APP_DATA out entirely, the case the tests use for a search without
		// app data.
		if (type != null) {
			Bundle appData = new Bundle();
			appData.putInt("SearchTypeKey", type);
			intent.putExtra(SearchManager.APP_DATA, appData);
		}
		return intent;
	}

	/** Runs until the search has ended; the rows as "name|address|(directory)". */
	static List<String> rows(ActivitySearch activity) throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about 10 seconds, idling each time so the results are
		// handed over. If the title never changes, the adapter is read as it stands.
		for (int i = 0; i < 1000 && !activity.getTitle().toString().startsWith("Search Results"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		SearchAdapter adapter = (SearchAdapter) activity.getListAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, activity.getListView());
			// For example "Cohen|Moshe & Rivka|(oakdale)". A phone match puts the number first:
			// "555-201-2345|Cohen, Dovid & Leah|(oakdale)".
			rows.add(text(row, R.id.text1) + "|" + text(row, R.id.text2) + "|" + text(row, R.id.text3));
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	ActivitySearch start(Intent intent) {
		return Robolectric.buildActivity(ActivitySearch.class, intent).setup().get();
	}

	@Test
	public void textSearchFindsNamesAndFirstNames() throws Exception {
		ActivitySearch activity = start(search("cohen", 1));
		List<String> rows = rows(activity);
		assertEquals("Search Results: cohen", activity.getTitle().toString());
		assertEquals(3, rows.size());
		// Type 1 searches only oakdale, the open directory, so each match appears once.
		assertTrue(rows.contains("Cohen|Moshe & Rivka|(oakdale)"));

		// the first name, the spouse's
		assertEquals(List.of("Berger|Shmuel|(oakdale)"), rows(start(search("SHMU", 1))));
		assertEquals(List.of("Adler|Yaakov & Miriam|(oakdale)"), rows(start(search("miriam", 1))));
	}

	@Test
	public void phoneSearchMatchesTheNumberEnd() throws Exception {
		// The digits match the end of the number, with or without dashes.
		assertEquals(List.of("555-201-2345|Cohen, Dovid & Leah|(oakdale)"), rows(start(search("2345", 1))));
		assertEquals(List.of("555-210-1000|Maplewood Bakery, |(oakdale)"), rows(start(search("210-1000", 1))));
	}

	@Test
	public void typeThreeSearchesEveryDirectoryTypeOneTheOpenOne() throws Exception {
		List<String> all = rows(start(search("katz", 3)));
		assertEquals(2, all.size());
		assertTrue(all.contains("Katz|Yosef & Chana|(maplewood)"));
		assertTrue(all.contains("Katz|Yosef & Chana|(oakdale)"));

		// Making maplewood the open directory changes what type 1, and a search without app data,
		// search.
		smartlist.selectEntry(smartlist.indexOf("maplewood"), false);
		assertEquals(List.of("Katz|Yosef & Chana|(maplewood)"), rows(start(search("katz", 1))));
		// without app data: the open one
		assertEquals(List.of("Katz|Yosef & Chana|(maplewood)"), rows(start(search("katz", null))));
	}

	@Test
	public void tappingResultOpensThatListingOfThatDirectory() throws Exception {
		ActivitySearch activity = start(search("katz", 3));
		List<String> rows = rows(activity);
		int position = rows.indexOf("Katz|Yosef & Chana|(maplewood)");
		// The click goes by position alone; the view and id passed are not used by this check.
		activity.getListView().performItemClick(null, position, 0);
		// Tapping a result from another directory first makes that directory current, so
		// ActivityView loads the listing from it.
		assertEquals("maplewood", smartlist.getCurrentName());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityView.class.getName(), intent.getComponent().getClassName());
		ActivityView view = Robolectric.buildActivity(ActivityView.class, intent).setup().get();
		assertEquals("Katz, Yosef & Chana", text(view.getWindow().getDecorView(), R.id.ViewName));
	}

	@Test
	public void newQueryCancelsTheRunningOne() throws Exception {
		// A one-letter query over every directory starts a long search, so it is still running
		// when the next intent comes.
		ActivityController<ActivitySearch> controller = Robolectric.buildActivity(ActivitySearch.class, search("a", 3)).setup();
		ActivitySearch activity = controller.get();
		Field field = SearchAdapter.class.getDeclaredField("searchTask");
		field.setAccessible(true);
		// The adapter's private running task is read by reflection so that its cancellation can be
		// checked.
		SearchTask first = (SearchTask) field.get(activity.getListAdapter());
		controller.newIntent(search("weiss", 3));
		assertTrue(first.isCancelled());
		List<String> rows = rows(activity);
		// After the new query, only the two Weiss listings, one per directory, remain.
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).startsWith("Weiss|"));
	}
}
