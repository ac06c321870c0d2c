package com.valdavio.minutocero;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

	//Url del servidor
	static final String SERVER_URL="http://app-server.example/mcero/push/register.php";
	
	//ID de remitente de GCM
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 
	
	/**
     * Tag utilizado en los Logs
     */
	static final String TAG = "Minuto Cero";
	
	//Intent usado para mostrar los mensaje de registro en los paneles.
	 static final String DISPLAY_MESSAGE_ACTION ="com.valdavio.minutocero.DISPLAY_MESSAGE";

	/**
	 * Notifica al UI los cambios en el registro del device en GCM 
	 * 
	 * @param context Contexto de la aplicación
	 * @param message Mensaje
	 */
	 static void displayMessage(Context context, String message) {
		 Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		 intent.putExtra("message", message);
		 context.sendBroadcast(intent);
	 }
}
