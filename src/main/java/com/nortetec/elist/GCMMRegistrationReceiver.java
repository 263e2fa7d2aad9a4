package com.nortetec.elist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push registration. A registration id is sent on to the registry by
 * DeviceRegistrationTask on a thread of its own, as that task blocks on the network.
 */
public class GCMMRegistrationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored.
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			// A registration intent without an id does nothing.
			if (registrationId != null) {
				Context appContext = context.getApplicationContext();
				// The receiver can run before any activity, so the settings are loaded here.
				smartlist.ensureLoaded(appContext);
				new Thread(new DeviceRegistrationTask(this, smartlist.getUuid(appContext), registrationId, appContext)).start();
			}
		}
	}
}
