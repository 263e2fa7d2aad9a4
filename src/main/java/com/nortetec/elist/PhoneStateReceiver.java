/*
 * Drives the caller ID service's alert from phone-state broadcasts, reading and resetting its
 * alertActive, toast, notification and popup fields directly.
 */
package com.nortetec.elist;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Ringing passes the number to the service with true as the second argument. Any other state
 * clears the toast, notification and popup.
 */
final class PhoneStateReceiver extends BroadcastReceiver{
	final CallerIDService service;

	PhoneStateReceiver(CallerIDService service){
		super();
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		NotificationManager manager;
		try{
			// Other actions are ignored. A null action or state throws here, and the empty catch
			// swallows it, so that broadcast changes nothing.
			if(intent.getAction().equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
				String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)){
					String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					if(incomingNumber!=null) this.service.onIncomingCall(incomingNumber, true);
				}
				else {
					this.service.alertActive = false;
					if(this.service.toast!=null) this.service.toast.cancel();
					this.service.toast = null;
					// The notification is cancelled by NOTIFY_ID only when one was recorded, and
					// the field is set to null either way.
					if(this.service.notification!=null){
						manager = (NotificationManager)this.service.getSystemService(Context.NOTIFICATION_SERVICE);
						manager.cancel(this.service.NOTIFY_ID);
					}
					this.service.notification = null;
					if(this.service.popup!=null){
						// hide is called before the reference is dropped, because once it is null
						// the service has no handle left to the popup.
						this.service.popup.hide();
						this.service.popup = null;
					}
				}
			}
		}catch(Exception e){
		}
	}
}
