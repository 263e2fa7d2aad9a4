/*
 * Dialog for proposing a correction to an existing listing, or a new listing when none is given.
 * The constructor fills the form and builds the address text that it stores in the address field.
 * SubmitClickListener compares the edited text against that stored text. When something changed, a
 * CorrectionSendThread calls sendCorrection, which posts the new values and the old values
 * together as form fields.
 */
package com.nortetec.elist;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class EditContactDialog extends Dialog {

	/**
	 * Address text as first shown in the form: the street, then a newline, then the city. It is
	 * used to detect an edited address and is also posted as address_old. It stays empty for a new
	 * listing.
	 */
	String address = "";

	public EditContactDialog(Context context, Listing listing) {
		super(context, R.style.LightApplicationTheme);
		this.setCancelable(true);

		boolean isNew = false;
		// A null listing means a new entry. A fresh Listing is created so the submit listener and
		// sendCorrection have an object to read the old values from.
		if (listing == null) {
			listing = new Listing();
			isNew = true;
		}

		this.setContentView(R.layout.dialog_edit_contact);
		this.setTitle(isNew ? "New Listing" : "Correction");
		final EditText lastName = (EditText) findViewById(R.id.editTextNameLast);
		final EditText firstName = (EditText) findViewById(R.id.editTextNameFirst);
		final EditText spouseName = (EditText) findViewById(R.id.editTextNameSpouse);
		final EditText address = (EditText) findViewById(R.id.editTextAddress);
		final EditText phone = (EditText) findViewById(R.id.editTextPhone);
		final EditText phone2 = (EditText) findViewById(R.id.editTextPhone2);
		final EditText comment = (EditText) findViewById(R.id.editTextComment);

		// For this one list name, all three name labels are set to the same name string resource.
		if (smartlist.getCurrentName().equals("hatzolah-medical")) {
			((TextView) findViewById(R.id.textViewNameLast)).setText(this
					.getContext().getResources().getString(R.string.name));
			((TextView) findViewById(R.id.textViewNameFirst)).setText(this
					.getContext().getResources().getString(R.string.name));
			((TextView) findViewById(R.id.textViewSpouse)).setText(this
					.getContext().getResources().getString(R.string.name));
		}
		if (!isNew) {
			lastName.setText(listing.lastName);
			firstName.setText(listing.firstName);
			spouseName.setText(listing.spouseName);
			this.address = "";

			// The city is appended only when a street exists. For example, street S and city C
			// give S, a newline, then C. An empty street leaves the address empty even when a city
			// is set.
			if (listing.street.length() > 0) {
				this.address = listing.street + "\n";
				if (listing.city.length() > 0) {
					this.address = this.address + listing.getCity(); // city
				}
			}
			address.setText(this.address);
			phone.setText(listing.phone);
			phone2.setText(listing.phone2);
			// The comment box starts empty, so any text typed into it counts as a change on
			// submit.
			comment.setText("");
		}

		Button send = (Button) findViewById(R.id.buttonOK);
		send.setOnClickListener(new SubmitClickListener(this, isNew, listing,
				lastName, firstName, spouseName, address, phone, phone2,
				comment));

		Button cancel = (Button) findViewById(R.id.buttonCancel);
		cancel.setOnClickListener(new CancelClickListener(this));
	}

	/**
	 * Posts the edited values and the originals as a URL-encoded form. Returns true only when the
	 * server answers with status 200; a timeout, any exception or any other status gives false.
	 * Because it blocks on the network, it is called from CorrectionSendThread.
	 */
	final boolean sendCorrection(Context context, Listing listing,
			String correctionInfo, final String lastName,
			final String firstName, final String spouseName,
			final String address, final String phone, final String phone2,
			final String commentStr) {
		boolean flag = false;
		try {
			HttpParams httpParams = new BasicHttpParams();
			// Connecting may take up to 7 seconds, and each wait for data up to 14 seconds, before
			// the call fails.
			HttpConnectionParams.setConnectionTimeout(httpParams, 7000);
			HttpConnectionParams.setSoTimeout(httpParams, 14000);
			HttpClient client = new DefaultHttpClient(httpParams);

			HttpPost request = new HttpPost(
					"https://www.updates.example/api/corrections/device");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					10);
			nameValuePairs.add(new BasicNameValuePair("uuid", smartlist
					.getUuid(context)));
			nameValuePairs.add(new BasicNameValuePair("app_name", smartlist
					.getAppName()));
			nameValuePairs.add(new BasicNameValuePair("app_year", smartlist
					.getAppYear()));
			nameValuePairs.add(new BasicNameValuePair("app_version",
					smartlist.getVersionName()));
			nameValuePairs.add(new BasicNameValuePair("os", "android"));
			nameValuePairs.add(new BasicNameValuePair("osversion", Integer
					.toString(Build.VERSION.SDK_INT)));
			// listingID carries the list name, subtitle and listing id joined by |, as built by
			// SubmitClickListener. The id is -1 for a new listing.
			nameValuePairs
					.add(new BasicNameValuePair("listingID", correctionInfo));

			nameValuePairs.add(new BasicNameValuePair("lastName", lastName));
			nameValuePairs
					.add(new BasicNameValuePair("firstName", firstName));
			nameValuePairs.add(new BasicNameValuePair("spouseName",
					spouseName));
			nameValuePairs.add(new BasicNameValuePair("address", address));
			nameValuePairs.add(new BasicNameValuePair("phone", phone));
			nameValuePairs.add(new BasicNameValuePair("phone2", phone2));
			nameValuePairs.add(new BasicNameValuePair("comment",
					commentStr));

			nameValuePairs.add(new BasicNameValuePair("lastName_old",
					listing.lastName));
			nameValuePairs.add(new BasicNameValuePair("firstName_old",
					listing.firstName));
			nameValuePairs.add(new BasicNameValuePair("spouseName_old",
					listing.spouseName));
			nameValuePairs
					.add(new BasicNameValuePair("address_old", this.address));
			nameValuePairs.add(new BasicNameValuePair("phone_old",
					listing.phone));
			nameValuePairs.add(new BasicNameValuePair("phone2_old",
					listing.phone2));

			nameValuePairs.add(new BasicNameValuePair("nothing", "0"));

			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				flag = true;
			}
		} catch (Exception e) {
			// any failure counts as not sent
		}
		return flag;
	}
}
