/*
 * Reads the number from a broadcast's EXTRA_PHONE_NUMBER extra and hands it to the service's
 * onIncomingCall with false. Intents without that extra are ignored, and so is any exception
 * thrown on the way.
 */
package com.nortetec.elist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CallerNumberReceiver extends BroadcastReceiver{
final CallerIDService service;

CallerNumberReceiver(CallerIDService service){
	super();
	this.service = service;
}

@Override
public final void onReceive(Context context, Intent intent) {
	try{
		String incomingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		if(incomingNumber!=null){
			this.service.onIncomingCall(incomingNumber, false);
		}
	}
	 catch (Exception e) {
		}
	}
}
