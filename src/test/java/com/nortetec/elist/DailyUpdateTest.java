package com.nortetec.elist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.TrackerServer;
import stubs.UpdateServer;

/** One run of the daily update service against the tracker and update server stand-ins. */
@RunWith(AppTestRunner.class)
public class DailyUpdateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Application app;
	File served;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		HomeTest.restart();
		// The agreed disclosure lets the home screen go straight to its list instead of stopping
		// at the disclosure dialog.
		app.getSharedPreferences("smartlist", Context.MODE_PRIVATE).edit().putInt("DisclosureAgreed", 1).commit();
		served = folder.newFolder("served");
		UpdateServer.serve(served);
		TrackerServer.start();
		// The refuse flag is static, so it is reset here as well as in tearDown to stop one test's
		// state leaking into the next.
		TrackerServer.refuse = false;
		// a download runs when posted
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) { command.run(); }
		});
	}

	@After
	public void tearDown() {
		// The executor override, the refuse flag and minVersion are static, so each is reset for
		// the next test.
		ShadowPausedAsyncTask.reset();
		TrackerServer.refuse = false;
		UpdateServer.minVersion = "";
	}

	/** The app's start: the home screen (which installs what the daily update left). */
	void start() throws Exception {
		HomeTest.restart();
		Robolectric.buildActivity(ActivityHome.class).setup();
	}

	/** One daily run, in a process of its own. */
	void dailyRun() throws Exception {
		HomeTest.restart();
		// onHandleIntent is called directly, so the whole daily run finishes before this method
		// returns.
		Robolectric.buildIntentService(AlarmReceiver.class).create().get().onHandleIntent(new Intent());
	}

	static long rows(String table) {
		// Each count opens and closes its own helper, so it sees what the service committed.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		long count = DatabaseUtils.queryNumEntries(db, table);
		db.close();
		return count;
	}

	@Test
	public void trackersAreEmptiedOnlyAfterTheServerTookThem() throws Exception {
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		ContentValues view = new ContentValues();
		view.put("listing_code", "MW-17");
		view.put("listing_phone", 5550100L);
		view.put("time", 1700000000L);
		view.put("action", "view");
		db.insert("view_tracker", null, view);
		ContentValues banner = new ContentValues();
		banner.put("listing_code", "MW-AD1");
		banner.put("count_shown", 4);
		db.insert("banner_tracker", null, banner);
		db.close();
		int before = TrackerServer.received.size();

		// With the server refusing, both tables are still posted (two requests), but neither table
		// loses its row.
		TrackerServer.refuse = true;
		dailyRun();
		assertEquals(before + 2, TrackerServer.received.size());
		assertEquals(1, rows("view_tracker"));
		assertEquals(1, rows("banner_tracker"));

		TrackerServer.refuse = false;
		dailyRun();
		// Once accepted, the third and fourth requests carry the views and the banners in that
		// order, and both tables end up empty.
		assertEquals(before + 4, TrackerServer.received.size());
		String views = TrackerServer.received.get(before + 2);
		assertTrue(views, views.contains("<view_tracker><row>") && views.contains("<listing_code>MW-17</listing_code>"));
		assertTrue(TrackerServer.received.get(before + 3).contains("<listing_code>MW-AD1</listing_code>"));
		assertEquals(0, rows("view_tracker"));
		assertEquals(0, rows("banner_tracker"));
	}

	@Test
	public void newerVersionIsDownloadedAndInstalledOnTheNextStart() throws Exception {
		SampleDirectory.install(app);
		start();
		File dir = new File(ActivityDatabases.getDatabaseDirectory(app));
		File download = new File(dir, "download-" + SampleDirectory.NAME + ".list.tmp");

		// the same version: nothing to fetch
		DownloadTest.serve(served, "5.02");
		// The served version equals the installed 5.02, so no download file is created.
		dailyRun();
		assertFalse(download.exists());

		// the update is for this version of the app and later
		File newer = DownloadTest.serve(served, "5.10");
		// minVersion is set to the running app's version, so this app qualifies for the update.
		UpdateServer.minVersion = smartlist.getVersionName();
		dailyRun();
		// The download is byte-for-byte the served file, yet the installed entry still reports
		// 5.02 until the next start.
		assertArrayEquals(Files.readAllBytes(newer.toPath()), Files.readAllBytes(download.toPath()));
		assertEquals("5.02", smartlist.getItemSubtitle(smartlist.indexOf(SampleDirectory.NAME)));

		// The next start installs the download, removes the temporary file and makes the directory
		// current with version 5.10.
		start();
		assertFalse(download.exists());
		assertEquals(SampleDirectory.NAME, smartlist.getCurrentName());
		assertEquals("5.10", smartlist.getCurrentSubtitle());
	}
}
