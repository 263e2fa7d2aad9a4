/*
 * Tests push handling by broadcasting intents with the app's category and idling the main looper
 * so the receivers run. RECEIVE intents carry a type, title, info and payload; text and html types
 * post notification 0, whose content intent opens MessageReceivedActivity on the payload, and the
 * code type posts nothing. REGISTRATION intents send the registration id and device id to the
 * DeviceRegistry stub, and the id is kept under GcmAuthentication only when the server answers
 * 200. Conscrypt is off so the JDK's TLS picks up the trust-store properties that the registration
 * test sets and later restores.
 */
package com.nortetec.elist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.DeviceRegistry;

/** The JDK's own TLS, which reads the trust store the registration test names at each use. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushTest {

	final Application app = RuntimeEnvironment.getApplication();

	void broadcast(Intent intent) {
		// Receivers in the app match this category, so the broadcast reaches them.
		app.sendBroadcast(intent.addCategory("com.nortetec.elist"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	Notification push(String type, String payload) {
		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type)
				.putExtra("title", "Notice").putExtra("info", "From the office").putExtra("payload", payload));
		// Every push is read back under notification id 0, so a later push replaces the one shown.
		// It returns null when nothing was posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	Activity open(Notification notification) {
		// The saved intent is the one the PendingIntent was built from, so building the activity
		// with it is what tapping the notification does.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		return Robolectric.buildActivity(MessageReceivedActivity.class, intent).setup().get();
	}

	@Test
	public void textMessageOpensMessageScreenWhoseButtonOpensHome() {
		// Two pushes are sent so the screen can be seen to show the later payload, not the first.
		push("text", "Office open Thursday");
		Notification notification = push("text", "Office closed Friday");
		assertEquals("Notice", notification.extras.getString(Notification.EXTRA_TITLE));
		Activity screen = open(notification);
		assertEquals("Office closed Friday", ((TextView) screen.findViewById(R.id.result)).getText().toString());

		screen.findViewById(R.id.buttonLaunchApplication).performClick();
		assertEquals(ActivityHome.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void htmlGoesToWebViewAndOtherTypesPostNothing() {
		Activity screen = open(push("html", "<b>Bold</b>"));
		assertEquals("<b>Bold</b>", shadowOf((WebView) screen.findViewById(R.id.result)).getLastLoadData().data);

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		assertNull(push("code", "x"));
	}

	/** Sends a registration and waits for the threads it started. */
	void register(String id) throws InterruptedException {
		// The registration posts from new threads, so the threads alive before it are recorded.
		// Each thread that is new afterwards is joined for at most 20 seconds; threads that have
		// already ended need no wait.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id));
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread)) thread.join(20000);
	}

	@Test
	public void registrationStoresTheIdOnlyAfter200() throws Exception {
		String[] keys = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
		String[] values = { DeviceRegistry.KEYSTORE, DeviceRegistry.PASSWORD, "PKCS12" };
		String[] saved = new String[3];
		// setProperty returns the previous value, or null, which the finally block puts back.
		for (int i = 0; i < 3; i++) saved[i] = System.setProperty(keys[i], values[i]);
		DeviceRegistry.start();
		try {
			SharedPreferences prefs = app.getSharedPreferences("smartlist", Context.MODE_PRIVATE);
			// With status 500 the request still reaches the server, but nothing is stored in the
			// preferences.
			DeviceRegistry.status = 500;
			register("reg-refused");
			assertEquals(1, DeviceRegistry.requests.size());
			assertNull(prefs.getString("GcmAuthentication", null));

			DeviceRegistry.status = 200;
			register("reg-accepted");
			// Index 1 is the second request, the accepted one; the first stays from the refused
			// attempt.
			Map<String, String> form = DeviceRegistry.requests.get(1);
			assertEquals("reg-accepted", form.get("registration_id"));
			assertEquals(smartlist.getUuid(app), form.get("device_id"));
			assertEquals("reg-accepted", prefs.getString("GcmAuthentication", null));
		} finally {
			// Stops the server and resets its shared state and the three properties, clearing any
			// that were unset before. This runs even after a failed assertion, so later tests see
			// the old settings.
			DeviceRegistry.stop();
			DeviceRegistry.requests.clear();
			DeviceRegistry.status = 200;
			for (int i = 0; i < 3; i++) {
				if (saved[i] == null) System.clearProperty(keys[i]); else System.setProperty(keys[i], saved[i]);
			}
		}
	}
}
