/*
 * Receives push messages delivered with the cloud-messaging RECEIVE action and turns text or HTML
 * messages into an auto-cancelling notification. The message's title becomes the ticker and title,
 * and its info becomes the body text. The payload and type travel in the tapped notification's
 * intent to MessageReceivedActivity. Other actions and types produce nothing beyond log lines.
 */
package com.nortetec.elist;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		Log.w("GCM", "Message Receiver called");
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			Log.w("GCM", "Received message");
			String type = intent.getStringExtra("type");
			String title = intent.getStringExtra("title");
			String info = intent.getStringExtra("info");
			String message = intent.getStringExtra("payload");

			// Text and HTML content is shown through a notification
			if ("text".equals(type) || "html".equals(type)) {
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
				int icon = R.drawable.icon_small;
				CharSequence tickerText = title;
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon, tickerText, when);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				CharSequence contentTitle = title;
				CharSequence contentText = info;
				Intent notificationIntent = new Intent(context, MessageReceivedActivity.class);
				notificationIntent.putExtra("type", type);
				notificationIntent.putExtra("payload", message);
				// Request code 1 with FLAG_UPDATE_CURRENT makes a newer message replace the extras
				// of a pending one; FLAG_ONE_SHOT lets the intent fire once.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				// A fixed id means each new notification replaces the one shown before.
				final int HELLO_ID = 0;
				mNotificationManager.notify(HELLO_ID, notification);
			} else if ("code".equals(type)) {

			}
		}

	}
}
