/*
 * Handles the callbacks GCMBaseIntentService dispatches. A new registration id is reported and
 * then sent to the app server. A pushed message becomes a notification that opens ActivityMCMain,
 * and errors are reported. Status text goes out through CommonUtilities.displayMessage.
 * registerOnServer is static, so it can also be called without a service instance.
 */
package com.valdavio.minutocero;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

//Recibe del GCM los registros y los mensajes push
public class GCMIntentService extends GCMBaseIntentService {
	
	public GCMIntentService() {
		super(CommonUtilities.SENDER_ID);
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		CommonUtilities.displayMessage(context, "Dispositivo registrado en GCM");
		// Runs on the IntentService worker thread, so the blocking HTTP call in registerOnServer
		// stays off the main thread.
		registerOnServer(context, registrationId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		generateNotification(context, intent.getStringExtra("message"));
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		CommonUtilities.displayMessage(context, "Error de GCM: " + errorId);
	}
	
	//Envia el regId al servidor de la app y marca el dispositivo como registrado
	static void registerOnServer(Context context, String regId) {
		try {
			String response = new JSONParser().getJSONFromUrl(CommonUtilities.SERVER_URL + "?regId=" + regId).getString("response");
			// Any answer but the literal "failure", such as "success", counts as registered; a
			// missing "response" key throws and lands in the catch.
			if (!response.equals("failure")) {
				GCMRegistrar.setRegisteredOnServer(context, true);
				CommonUtilities.displayMessage(context, "Dispositivo registrado en el servidor");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		CommonUtilities.displayMessage(context, "No se pudo registrar en el servidor");
	}
	
	//Muestra el mensaje como notificación que abre la pantalla principal
	private static void generateNotification(Context context, String message) {
		Intent intent = new Intent(context, ActivityMCMain.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(android.R.drawable.stat_notify_chat)
		.setContentTitle(context.getString(R.string.app_name))
		.setContentText(message)
		.setContentIntent(pendingIntent)
		.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new message replace the previous notification.
		manager.notify(0, builder.build());
	}
}
