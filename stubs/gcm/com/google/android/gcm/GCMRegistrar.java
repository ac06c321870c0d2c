/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves, with only
 * the members that Minuto Cero calls. No Google service can be had here: register() plays Google's part
 * by handing a new registration id to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	
	public static void checkDevice(Context context) {
	}
	
	public static void checkManifest(Context context) {
	}
	
	public static void onDestroy(Context context) {
	}
	
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra("registration_id", UUID.randomUUID().toString());
		context.startService(intent);
	}
	
	public static String getRegistrationId(Context context) {
		return preferences(context).getString("regId", "");
	}
	
	//Un regId nuevo aún no está registrado en el servidor
	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString("regId", regId).putBoolean("onServer", false).commit();
	}
	
	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean("onServer", false);
	}
	
	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean("onServer", flag).commit();
	}
	
	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
