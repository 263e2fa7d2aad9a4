/*
 * A started service that names incoming callers who are not already in the phone's contacts, by
 * looking up the number in the app's listing databases. On a match it can add a temporary contact,
 * show a CallerIDPopup and post a repeating notification. onCreate reads settings, opens the
 * database and registers the outgoing-call and phone-state receivers, each built around this
 * service. onStartCommand takes the action codes sent by sendAction to reload settings, reopen the
 * database, or suspend and resume alerts through the inactive flag. After a match, run is posted
 * on the Handler and reposts itself every 1.5 s until the 30-second alert window ends.
 */
package com.nortetec.elist;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CallerIDService extends Service implements Runnable {

	@Override public void onCreate() {
		handler = new Handler();

		smartlist.loadSettings(this);
		// When caller ID is disabled, loadSettings has already called stopSelf and no receiver is
		// registered.
		serviceReady = loadSettings();

		if(serviceReady == true) {
			if(openDatabase() == true) {
				inactive = false;

				IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
				filter.setPriority(32767);
				registerReceiver(outgoingCallReceiver, filter);
				
				filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
				filter.setPriority(32767);
				registerReceiver(phoneStateReceiver, filter);
				
				// super.onCreate is reached only when settings and database both succeed.
				super.onCreate();
			}
		}
	}
	
	private boolean loadSettings() {
		SharedPreferences preference = getSharedPreferences("smartlistOptions", Context.MODE_PRIVATE);
		callerIdEnabled = preference.getBoolean("CallerIDEnable", true);
		notificationEnabled = preference.getBoolean("CallerIDNotification", true);
		popupEnabled = preference.getBoolean("CallerIDPopup", true);
		// The toast path is off whatever the preferences say, so onIncomingCall always leaves
		// toast null.
		toastEnabled = false;
		addTempContact = preference.getBoolean("CallerIDAddTempContact", true);
		toastGravity = preference.getInt("CallerIDToastGravity", Gravity.CENTER | Gravity.BOTTOM);
		toastXOffset = preference.getInt("CallerIDToastXoffset", 0);
		toastYOffset = preference.getInt("CallerIDToastYoffset", -5);
		SharedPreferences smartlistPreferences = getSharedPreferences("smartlist", Context.MODE_PRIVATE);
		toastFontSize = smartlistPreferences.getInt("ViewFontSize", 16);
		
		// Returning false lets callers mark the service not ready.
		if(callerIdEnabled == false) {
			stopSelf();
			return false;
		}

		return true;
	}
	
	private boolean openDatabase() {
		database = smartlist.getDatabase(this);
		if(database == null) {
			Log.e("CallerID", "Database Null");
			stopSelf();
			return false;
		}
		return true;
	}
	
	@Override public void onDestroy() {
		try {
			// Both receivers are registered together in onCreate, so one exception covers the case
			// where neither was.
			unregisterReceiver(outgoingCallReceiver);
			unregisterReceiver(phoneStateReceiver);
		} catch (IllegalArgumentException e) {
			// onCreate registered none
		}
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent arg0) { return null; }

	static ComponentName start(Context context) {
		// start sends ACTION_START, which is 0.
		return sendAction(context, 0);
	}
	
	static ComponentName sendAction(Context context, int action) {
		SharedPreferences preference = context.getSharedPreferences("smartlistOptions", Context.MODE_PRIVATE);
		boolean callerIdEnabled = preference.getBoolean("CallerIDEnable", true);
		// When caller ID is disabled only ACTION_RELOAD still starts the service, so changed
		// settings can be read; other actions start nothing and return null.
		if(callerIdEnabled != true && action != ACTION_RELOAD) return null;
		Intent intent = new Intent(context, CallerIDService.class);
		intent.putExtra(ACTION, action);
		return context.startService(intent);
	}

	
	@Override public int onStartCommand(Intent intent, int flags, int startid) {
		int action = ACTION_START;

		// Extras are read only once the service is ready; before that every start is handled as
		// ACTION_START, whatever the sender asked for.
		if(intent != null && serviceReady == true) {
			action = intent.getIntExtra(ACTION,action);
		}
		
		// Not ready plus START becomes UPDATE, reloading settings and then reopening the database;
		// RELOAD reloads settings only and leaves the database alone.
		if((action == ACTION_START && serviceReady == false) || action == ACTION_RELOAD) {
			if (action == ACTION_START) action = ACTION_UPDATE;
			serviceReady = loadSettings();
			inactive = !serviceReady;
		}
		
		if (action == ACTION_UPDATE) {
			if(openDatabase() == true) {
				inactive = false;
			} else {
				inactive = true;
			}
		}
		
		if(action == ACTION_SUSPEND) {
			inactive = true;
		} else if(action == ACTION_RESUME) {
			inactive = false;
		}
		
		// START_STICKY asks the system to restart a killed service with a null intent, which is
		// handled as ACTION_START.
		return START_STICKY;
	}

	final void onIncomingCall(String callerNumber, boolean sendNotification) {
		if(database == null) {
			Log.e("CallerID", "On Call Database Null");
			return;
		}

		// The temporary contact is still added when sendNotification is false; that flag gates
		// only the alerts.
		if(callerNumber == null || inactive == true || callerIdEnabled == false) return;

		String number = Listing.normalizeNumber(callerNumber);
		// Normalized numbers shorter than 7 characters are ignored.
		if(number.length() < 7) return;
		
		try {
			// Determine if contact exists.
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			Cursor cursor = getContentResolver().query(lookupUri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
			// A number already in the phone's contacts gets no alert; a failed lookup is ignored
			// and the search goes on.
			if (cursor != null) try { if (cursor.getCount() > 0) return; } finally { cursor.close(); }
		} catch (Exception ex) {
		}
		
		
		// Databases are searched in index order and the first match ends the call.
		int count = smartlist.getCount();
		for(int index  = 0; index < count; ++index) {
			ListingDatabase listingDatabase = database.getDatabase(index);
			if(listingDatabase != null) {
				Listing listing = listingDatabase.findListingByPhone(number);
				if(listing != null) {
					if(addTempContact) ContactsHelper.addContact(this, listing);
					if(sendNotification == true && (popupEnabled || toastEnabled || notificationEnabled)) {

						if(popupEnabled == true) {
							// The previous popup is hidden first, which also saves any position or
							// scale the user changed.
							if(popup != null) popup.hide();
							String name = formatName(listing);
							String phone = formatNumber(listing);
							popup = new CallerIDPopup(this, name, phone);
							if(popup != null) popup.show();
						}
						
						
						if(toastEnabled == true) {
							String name = formatName(listing);
							LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
							View view = inflater.inflate(R.layout.toast_caller_id, null);
							TextView nameView = (TextView)view.findViewById(R.id.display_name);
							nameView.setText(name);
							nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, toastFontSize);
							
							TextView phoneView  = (TextView)view.findViewById(R.id.display_number);
							phoneView.setText(formatNumber(listing));
							phoneView.setTextSize(TypedValue.COMPLEX_UNIT_SP, toastFontSize);
							
							toast = new Toast(this);
							toast.setGravity(toastGravity, toastXOffset, toastYOffset);
							toast.setDuration(Toast.LENGTH_LONG);
							toast.setView(view);
						} else {
							toast = null;
						}

						if(notificationEnabled == true) {
							String name = formatName(listing);
							CharSequence message = name + "\n" + formatNumber(listing);
							CharSequence statusBar = name;
							
							notification = new Notification(R.drawable.icon_small, statusBar, System.currentTimeMillis());
							// FLAG_AUTO_CANCEL with FLAG_ONGOING_EVENT keeps the notification from
							// being swiped away yet lets a tap clear it.
							notification.flags |= Notification.FLAG_HIGH_PRIORITY | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
							Intent intent = new Intent(this, ActivityHome.class);
							PendingIntent contentintent = PendingIntent.getActivity(this, 0, intent, 0);
							notification.setLatestEventInfo(this, "Incoming Call", message, contentintent);
						} else {
							notification = null;
						}
						
						alertActive = true;
						// The alert window is now plus 30000 ms.
						alertExpiry = System.currentTimeMillis() + NOTIFY_DURATION;
						// run is posted at once; it reposts itself while the window lasts.
						handler.post(this);
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Builds "Last, First & Spouse", leaving out each part whose string is empty.
	 */
	private static String formatName(Listing listing) {
		String name = listing.lastName;
		if (listing.firstName.length() > 0)
			name += ", " + listing.firstName;
		if (listing.spouseName.length() > 0)
			name += " & " + listing.spouseName;
		return name;
	}

	private static String formatNumber(Listing listing) {
		// Prefixes the phone with "(W)" for a business listing and "(H)" otherwise.
		return String.format("(%s) %s", (listing.isBusiness ? "W" : "H"), listing.phone);
	}

	@Override public void run() {
		if (alertActive && System.currentTimeMillis() < alertExpiry) {
			if(toast != null)  toast.show();
			if(notification != null) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancelling before notifying reposts the notification under the same id on each
				// pass.
				notificationManager.cancel(NOTIFY_ID);
				notificationManager.notify(NOTIFY_ID, notification);

			}
			// Reposting stops once the window expires, or at once when there is neither toast nor
			// notification.
			if(toast != null || notification != null) handler.postDelayed(this,1500);
		}
	}

	final int NOTIFY_ID = 4097;
	final String PHONE_STATE = TelephonyManager.ACTION_PHONE_STATE_CHANGED;
	final String OUTGOING_CALL = Intent.ACTION_NEW_OUTGOING_CALL;
	
	DatabaseListAdapter database;

	Handler handler;
	Notification notification;
	CallerIDPopup  popup;
	Toast toast;
	Boolean alertActive;
	long alertExpiry;
	boolean serviceReady = false;
	boolean inactive = false;
	
	boolean callerIdEnabled;
	boolean notificationEnabled; 
	boolean toastEnabled; 
	boolean popupEnabled;
	boolean addTempContact;
	int toastGravity;
	int toastXOffset;
	int toastYOffset;
	int toastFontSize;
	
	static final String ACTION = "ACTION";
	static final int ACTION_START = 0;
	static final int ACTION_RELOAD = 1;
	static final int ACTION_UPDATE = 2;
	static final int ACTION_SUSPEND = 3;
	static final int ACTION_RESUME = 4;

	static final long NOTIFY_DURATION = 30000;
	
	/**
	 * Both receivers are built at field initialisation with this service, before onCreate
	 * registers them.
	 */
	BroadcastReceiver outgoingCallReceiver = new CallerNumberReceiver(this);
	BroadcastReceiver  phoneStateReceiver = new PhoneStateReceiver(this);
}
