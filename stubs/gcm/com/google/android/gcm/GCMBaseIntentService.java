/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves: the service
 * that registrations and messages are handed to, with only what Minuto Cero uses.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}
	
	protected abstract void onRegistered(Context context, String registrationId);
	
	protected abstract void onMessage(Context context, Intent intent);
	
	protected abstract void onError(Context context, String errorId);
	
	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String regId = intent.getStringExtra("registration_id");
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (regId != null) {
			GCMRegistrar.setRegistrationId(context, regId);
			onRegistered(context, regId);
		} else {
			onError(context, intent.getStringExtra("error"));
		}
	}
}
