/*
 * Sends this device's push registration details to a remote registry and records the registration
 * locally when the server accepts it. run() performs a blocking HTTP POST, so it must not run on
 * the main thread. A status of 200 marks the registration id as authenticated through smartlist;
 * any other status records nothing, and an IOException is only printed.
 */
package com.nortetec.elist;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

final class DeviceRegistrationTask implements Runnable {
	final GCMMRegistrationReceiver receiver;
	private final String registrationId;
	private final String deviceId;
	private final Context context;

	DeviceRegistrationTask(
			final GCMMRegistrationReceiver receiver,
			final String deviceId,
			final String registrationId,
			final Context context
	) {
		this.receiver = receiver;
		this.deviceId = deviceId;
		this.registrationId = registrationId;
		this.context = context;
	}

	@Override
	public final void run() {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost("https://registry.example/api/device/register");

		try {
			// The capacity of 10 is only a sizing hint; seven fields are added and sent
			// form-encoded by UrlEncodedFormEntity.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
			nameValuePairs.add(new BasicNameValuePair("device_id", this.deviceId));
			nameValuePairs.add(new BasicNameValuePair("registration_id", this.registrationId));
			nameValuePairs.add(new BasicNameValuePair("os", "android"));
			nameValuePairs.add(new BasicNameValuePair("os_version", Integer.toString(Build.VERSION.SDK_INT)));
			nameValuePairs.add(new BasicNameValuePair("app_name", smartlist.getAppName()));
			nameValuePairs.add(new BasicNameValuePair("app_year", smartlist.getAppYear()));
			nameValuePairs.add(new BasicNameValuePair("app_version", smartlist.getVersionName()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = client.execute(post);

			// Only an exact 200 counts as accepted; other success codes such as 201 are treated
			// like a failure.
			boolean authentication = response.getStatusLine().getStatusCode() == 200;

			if (authentication) {
				// The registration id is stored only after the server accepts it, never before the
				// request.
				smartlist.setGcmAuthentication(this.registrationId, this.context);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
