/*
 * Robolectric tests of the ad banners: which ad a phone or listing gets, that a banner click opens
 * the advertised listing and is counted in banner_tracker, that a text ad swaps its two lines on a
 * timer, that a home banner image link opens the list, and that banner images are downloaded,
 * pruned and kept inside their folder. Every test starts from the sample directory that setUp
 * installs and loads, and most open the list through the list helper at the row whose phone they
 * name.
 */
package com.nortetec.elist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.nortetec.elist.view.ActivityView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import stubs.BannerImageServer;

@RunWith(AppTestRunner.class)
public class AdsTest {

	Application app;

	@Before
	public void setUp() throws Exception {
		// HomeTest.restart resets the app's shared state before anything else, and install comes
		// before loadDatabases so the sample directory file exists when the databases are read.
		app = RuntimeEnvironment.getApplication();
		HomeTest.restart();
		ActivityHome.currentListName = null;
		// Stores 1 under DisclosureAgreed in the smartlist preferences before any screen is built.
		app.getSharedPreferences("smartlist", Context.MODE_PRIVATE).edit().putInt("DisclosureAgreed", 1).commit();
		SampleDirectory.install(app);
		ActivityDatabases.loadDatabases(app);
	}

	/** The white pages list opened at the listing with this phone. */
	ActivityController<ActivityList> list(String phone) {
		// Selects the sample directory as the current entry; it is opened only for the scan and
		// closed again before the list activity opens it itself.
		ListingDatabase store = smartlist.selectEntry(smartlist.indexOf(SampleDirectory.NAME), false);
		store.open(app);
		int position = -1;
		// Stops at the first listing with the phone; position stays -1 if none has it.
		for (int i = 0; position < 0 && i < store.matchCount; i++)
			if (phone.equals(store.getListing(i).phone))
				position = i;
		store.close(app);
		Intent intent = new Intent(app, ActivityList.class).putExtra("currentIndex", position);
		// setup runs create, start and resume, and visible attaches the window so the banner can
		// draw and take clicks.
		return Robolectric.buildActivity(ActivityList.class, intent).setup().visible();
	}

	static AdvertBanner banner(android.app.Activity a) {
		return (AdvertBanner) a.findViewById(R.id.layout_top_ad).findViewById(R.id.button_ad);
	}

	static String listingAt(Intent intent) {
		// Reads the ID extra, the index ActivityView passes to showListing, against the current
		// entry; -1 is the default when it is absent.
		return smartlist.getCurrentEntry().getListing(intent.getIntExtra("ID", -1)).lastName;
	}

	@Test
	public void listAdFollowsPhoneAndClickOpensAndCountsIt() {
		// Moshe Cohen's phone is one of the insurance agency's ad phones
		ActivityController<ActivityList> c = list("555-201-1234");
		banner(c.get()).performClick();
		Intent view = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(ActivityView.class.getName(), view.getComponent().getClassName());
		assertEquals("Shield Insurance Agency", listingAt(view));
		// The tracker row is read only after the list is paused, stopped and destroyed.
		c.pause().stop().destroy();

		Cursor q = new DatabaseHelper(app).getReadableDatabase().rawQuery(
				"select listing_code, listing_phone, count_shown, count_click from banner_tracker", null);
		assertEquals(1, q.getCount());
		q.moveToFirst();
		// Only the start and end of listing_code are checked; the advertiser's phone is stored as
		// the number 5552123000, and the click count is exactly one while the shown count is at
		// least one.
		assertTrue(q.getString(0), q.getString(0).startsWith("maplewood|5.02|") && q.getString(0).endsWith("|4"));
		assertEquals(5552123000L, q.getLong(1));
		assertTrue(q.getInt(2) >= 1);
		assertEquals(1, q.getInt(3));
		q.close();
	}

	static String[] drawText(AdvertBanner banner) {
		// ShadowCanvas records each drawText call, so a text ad must draw exactly two strings,
		// returned in drawing order.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888));
		banner.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(2, drawn.getTextHistoryCount());
		return new String[] { drawn.getDrawnTextEvent(0).text, drawn.getDrawnTextEvent(1).text };
	}

	@Test
	public void textAdFlipsItsLines() {
		// The window gets focus before the banner's timer is run through the main looper.
		ActivityController<ActivityList> c = list("555-201-1234").windowFocusChanged(true);
		AdvertBanner banner = banner(c.get());
		assertEquals("[Shield Insurance Agency, Home, auto and business]", Arrays.toString(drawText(banner)));
		// Three idle seconds swap the two lines.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("[Home, auto and business, Shield Insurance Agency]", Arrays.toString(drawText(banner)));
		// a banner with an image takes a new ad (the phone's, unflipped) instead of flipping twice
		banner.setHasImage(true);
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals("[Shield Insurance Agency, Home, auto and business]", Arrays.toString(drawText(banner)));
	}

	@Test
	public void homeBannerImageLinkOpensTheListAtItsListing() throws Exception {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		AdvertBanner bottom = (AdvertBanner) home.findViewById(R.id.layout_bottom_ad).findViewById(R.id.button_ad);
		ListingDatabase store = smartlist.getCurrentEntry();
		// Looks up the Grill House listing id, not its row, since showAd takes an id.
		int grill = -1;
		for (int i = 0; grill < 0 && i < store.matchCount; i++)
			if ("Grill House".equals(store.getListing(i).lastName))
				grill = store.getListing(i).id;
		bottom.showAd(null, grill);
		// The web view's client returns true for a listing: link, and instead starts the list with
		// showView set and currentIndex at Grill House, then finishes home.
		assertTrue(shadowOf(bottom.webAd).getWebViewClient().shouldOverrideUrlLoading(bottom.webAd, "listing:2Grill House"));
		Intent list = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityList.class.getName(), list.getComponent().getClassName());
		assertTrue(list.getBooleanExtra("showView", false));
		assertEquals("Grill House", smartlist.getCurrentEntry().getListing(list.getIntExtra("currentIndex", -1)).lastName);
		assertTrue(home.isFinishing());

		// the directory cannot be read: the banners show the defaults, which open nothing
		HomeTest.restart();
		// Overwrites the directory file with eight zero bytes so the next home screen cannot read
		// it.
		Files.write(new File(ActivityDatabases.getDatabaseDirectory(app), "maplewood.list").toPath(), new byte[8]);
		home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		home.findViewById(R.id.layout_top_ad).findViewById(R.id.button_ad).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void adByListingIdFirstThenWeightedRotationElseDefaults() {
		ListingDatabase store = smartlist.selectEntry(0, false);
		store.open(app);
		AdRotator ads = store.adImages;
		// The phone 555-210-5000 brings up the grill's ad, whose listingId is reused below.
		int grill = ads.selectAd(true, "555-210-5000", -1).listingId;
		// the listing's own ad wins over one that names the phone (the insurance agency's)
		assertEquals(2, ads.selectAd(true, "555-201-1234", grill).bannerId);
		// With false, no phone and no listing id, banner 2 is chosen.
		assertEquals(2, ads.selectAd(false, "", -1).bannerId);
		// neither: one round of the order shows each ad as often as its kind (the bakery's is 2)
		int[] shown = new int[5];
		for (int i = 0; i < 5; i++)
			shown[ads.selectAd(true, "555-201-3456", 9999).bannerId]++;
		assertEquals("[0, 2, 1, 1, 1]", Arrays.toString(shown));
		// a copy whose ads are none of them flagged has an empty order: it keeps its ad
		for (ListingRecord ad : ads.ads) ad.flags = 0;
		// The copy takes the current ads; with every flag cleared, its first ad is returned.
		assertEquals(ads.ads[0].title, new AdRotator(app, ads, "copy", "Main").selectAd(true, "", -1).title);
		store.close(app);

		// an ad section without a record, or no directory: the three defaults
		assertEquals("smartlist", new AdRotator(app, new byte[0], new byte[0], "x", "Main").selectAd(true, "", -1).title);
		// A null directory still yields three ads.
		assertEquals(3, new AdRotator(app, null, "Empty", "Home").adCount);
	}

	File images() {
		return new File(ActivityDatabases.getDatabaseDirectory(app), "bannerImages");
	}

	@Test
	public void bannersDownloadStaleOnesGoAndTheWebViewShowsThem() throws Exception {
		File served = Files.createTempDirectory("banners").toFile();
		// Each served file holds its own name as its bytes, so a downloaded file's content proves
		// it came from the server.
		for (String name : new String[] { "mw-grill-320.png", "mw-grill-480.png", "mw-pharmacy-320.png" })
			Files.write(new File(served, name).toPath(), name.getBytes());
		BannerImageServer.serve(served);
		images().mkdirs();
		Files.write(new File(images(), "old-ad.png").toPath(), new byte[1]);
		// old-ad.png is not served and is removed as stale; mw-grill-480.png already exists with
		// one byte.
		Files.write(new File(images(), "mw-grill-480.png").toPath(), new byte[1]);

		BannerImageManager.deleteStaleBanners(app);
		assertFalse(new File(images(), "old-ad.png").exists());
		BannerImageManager.downloadBanners(app);
		File pharmacy = new File(images(), "mw-pharmacy-320.png"), grill = new File(images(), "mw-grill-320.png");
		// downloadBanners returns before the files are written, so the test polls up to 100 times
		// at 100 ms, ten seconds in all.
		for (int i = 0; i < 100 && !(pharmacy.exists() && grill.exists()); i++)
			Thread.sleep(100);
		assertEquals("mw-pharmacy-320.png", new String(Files.readAllBytes(pharmacy.toPath())));
		assertEquals("mw-grill-320.png", new String(Files.readAllBytes(grill.toPath())));
		// a present image is not fetched again
		assertEquals(1, new File(images(), "mw-grill-480.png").length());

		AdvertBanner banner = banner(list("555-210-5000").get());
		banner.draw(new Canvas(Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888)));
		assertEquals(View.VISIBLE, banner.webAd.getVisibility());
		assertEquals(View.GONE, banner.textAd.getVisibility());
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(banner.webAd).getLastLoadDataWithBaseURL();
		// Drawing a listing with an image shows the web view, hides the text view and loads a page
		// pointing at the 320 image under bannerImages.
		assertTrue(page.data, page.data.contains("src=\"bannerImages/mw-grill-320.png"));
	}

	@Test
	public void aNameLeavingBannerImagesIsRefused() throws Exception {
		File served = Files.createTempDirectory("banners").toFile();
		Files.write(new File(served, "escape.png").toPath(), new byte[1]);
		BannerImageServer.serve(served);
		images().mkdirs();
		// run is called directly, so the download happens on this thread before the checks.
		new BannerImageDownloader(app, "http://api.directory-service.example:8802/bannerimages/image?filename=", images().getPath(),
				new HashSet<String>(Arrays.asList("../escape.png", "escape.png"))).run();
		assertTrue(new File(images(), "escape.png").exists());
		assertFalse(new File(images().getParentFile(), "escape.png").exists());
		// The first GETIMAGE log entry names the refused ../escape.png.
		assertTrue(ShadowLog.getLogsForTag("GETIMAGE").get(0).msg.contains("invalid name ../escape.png"));
	}
}
