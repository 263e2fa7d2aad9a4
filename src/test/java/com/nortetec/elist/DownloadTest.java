package com.nortetec.elist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

/** The databases screen against the update server stand-in serving a folder of .list files. */
@RunWith(AppTestRunner.class)
public class DownloadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Application app;
	File served;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		HomeTest.restart();
		app.getSharedPreferences("smartlist", Context.MODE_PRIVATE).edit().putInt("DisclosureAgreed", 1).commit();
		served = folder.newFolder("served");
		UpdateServer.serve(served);
		// background work runs when posted, so each step below is one idle of the main looper
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) { command.run(); }
		});
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	/** A copy of the sample directory in the served folder, its version field set to version. */
	static File serve(File dir, String version) throws Exception {
		byte[] bytes = Files.readAllBytes(SampleDirectory.FILE.toPath());
		// The terminating NUL is part of the pattern, so only the version text "5.02" followed by
		// its terminator is replaced.
		byte[] old = "5.02\0".getBytes("ISO-8859-1");
		for (int i = 0; i < bytes.length; i++)
			if (bytes[i] == old[0] && new String(bytes, i, old.length, "ISO-8859-1").equals("5.02\0"))
				System.arraycopy(version.getBytes("ISO-8859-1"), 0, bytes, i, 4);
		File file = new File(dir, SampleDirectory.NAME + ".list");
		Files.write(file.toPath(), bytes);
		return file;
	}

	ActivityDatabases screen;

	ListView screen() {
		screen = Robolectric.buildActivity(ActivityDatabases.class).setup().get();
		// The idle lets the list load that the activity posts finish before the list is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return screen.getListView();
	}

	static String status(ListView list, int row) {
		// Each call inflates a fresh row view for the row, so the status reflects the adapter's
		// current data.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text2)).getText().toString();
	}

	File installed() {
		return new File(ActivityDatabases.getDatabaseDirectory(app), SampleDirectory.NAME + ".list");
	}

	@Test
	public void directoryDownloadsAndOpens() throws Exception {
		serve(served, "5.02");
		ListView list = screen();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Not installed. Version 5.02", status(list, 0));

		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The progress dialog is static, and it is cleared once the download ends.
		assertNull(ActivityDatabases.progressDialog);
		// The second-to-last request the server logged is the one whose action is "download".
		assertEquals("download", UpdateServer.received.get(UpdateServer.received.size() - 2).get("action"));
		assertArrayEquals(Files.readAllBytes(SampleDirectory.FILE.toPath()), Files.readAllBytes(installed().toPath()));
		assertEquals("Installed. Version 5.02", status(list, 0));

		// back goes to the home screen, which shows and opens it
		screen.onBackPressed();
		// Back starts the home screen; building ActivityHome from that intent checks that home
		// lists and opens the new directory.
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals(1, home.listView.getCount());
		assertEquals(SampleDirectory.NAME, smartlist.getCurrentName());
		assertTrue(home.currentList.recordTotal > 0);
	}

	@Test
	public void newerVersionReplacesTheOld() throws Exception {
		SampleDirectory.install(app);
		serve(served, "5.10");
		ListView list = screen();
		// The row names both the served and the installed version.
		assertEquals("Update available: version 5.10 (installed 5.02)", status(list, 0));

		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Installed. Version 5.10", status(list, 0));
		assertEquals("5.10", smartlist.getItemSubtitle(smartlist.indexOf(SampleDirectory.NAME)));
	}

	@Test
	public void failedDownloadKeepsTheOldFile() throws Exception {
		SampleDirectory.install(app);
		File newer = serve(served, "5.10");
		ListView list = screen();

		// the link is gone by the time it is fetched (404)
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The served file is deleted after the click but before the looper runs, so the fetch
		// itself meets a 404.
		newer.delete();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Failed update", ShadowToast.getTextOfLatestToast());
		assertNull(ActivityDatabases.progressDialog);
		assertArrayEquals(Files.readAllBytes(SampleDirectory.FILE.toPath()), Files.readAllBytes(installed().toPath()));
		// The databases folder still holds exactly one file, so no partial download is left beside
		// the old one.
		assertEquals(1, new File(ActivityDatabases.getDatabaseDirectory(app)).list().length);

		// the server no longer has it at all (its answer is 404)
		ShadowToast.reset();
		// The second attempt finds the file still gone, fails the same way and leaves the install
		// untouched.
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Failed update", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(SampleDirectory.FILE.toPath()), Files.readAllBytes(installed().toPath()));
	}
}
