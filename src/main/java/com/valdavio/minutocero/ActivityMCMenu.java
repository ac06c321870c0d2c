/*
 * Holds a settings screen with two toggles stored in "MisPreferencias". The notification toggle
 * sends "activar" or "desactivar", together with the GCM registration id, to the server through
 * GetJSON2. Only on a non-failure reply is that reply saved as "notificaciones", which sets the
 * toggle's state next time. The sound toggle only writes "sonido" locally, which
 * ActivityMCMain.onPause reads.
 */
package com.valdavio.minutocero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

public class ActivityMCMenu extends Activity {
	
	//Argumento para JSON
	GetJSON2 json2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_menu); 

		//Notificaciones
		SharedPreferences settings = getSharedPreferences("MisPreferencias",
				Context.MODE_PRIVATE);
		
		//Coloca el Toggle Button en ON u OFF dependiendo de las preferencias.
		String notificaciones = settings.getString("notificaciones","");
		ToggleButton toggleNotificaciones = (ToggleButton)findViewById(R.id.toggleButton1);
		// Only "desactivar" shows the toggle off; a missing preference shows it on.
		if (notificaciones.equals("desactivar")) {
			toggleNotificaciones.setChecked(false);
		} else {
			toggleNotificaciones.setChecked(true);
		}
		
		
		// The listener is attached after setChecked, so restoring the saved state does not send a
		// request.
		toggleNotificaciones.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
            	if (isChecked){
            		//ToggleButton ON
            		json2= new GetJSON2();
            		// Each change starts a new task; the registration id is empty if the device
            		// has no GCM id.
            		json2.execute("http://app-server.example/mcero/push/modify.php?operacion="+ "activar"+"&regId="+GCMRegistrar.getRegistrationId(getApplicationContext()));
            	}else{
            			//ToggleButton OFF
            			json2= new GetJSON2();
                		json2.execute("http://app-server.example/mcero/push/modify.php?operacion="+ "desactivar"+"&regId="+GCMRegistrar.getRegistrationId(getApplicationContext()));
            
            	}
            }

        });
		
		//Colocar el Toggle Button para el Sonido en ON u OFF dependiendo de las preferencias

		
		String sonido = settings.getString("sonido","");
		ToggleButton toggleSonido = (ToggleButton)findViewById(R.id.toggleButton2);
		// Sound defaults to off unless the saved value is "activar".
		if (sonido.equals("activar")) {
			toggleSonido.setChecked(true);
		} else {
			toggleSonido.setChecked(false);
		}
		
		toggleSonido.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	SharedPreferences settings = getSharedPreferences("MisPreferencias",Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = settings.edit();
        		
            	if (isChecked){
            		//ToggleButton ON
                	editor.putString("sonido", "activar");
            	}else{
            		//ToggleButton OFF
            			editor.putString("sonido", "desactivar");
            	}
            	// commit writes synchronously, so ActivityMCMain.onPause sees the new value.
            	editor.commit();
            }
        });
		
	}
	
	//GetJSON2 cambia RegID
	public class GetJSON2 extends AsyncTask<String, Void, String> {
		
		/**
		 * Each task instance creates and owns its own dialog.
		 */
		ProgressDialog progressDialog;
		
		@SuppressWarnings("deprecation")
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ActivityMCMenu.this);
			progressDialog.setMessage(getString(R.string.cargando));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                     // json2 refers to the most recently started task, which is the one this
	                     // dialog belongs to.
	                     json2.cancel(true);
	                     ActivityMCMenu.this.onBackPressed();  
	                }
	           });
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... args) {
			// Stays "failure" on any exception, which onPostExecute treats as an error; a server
			// reply of "failure" is treated the same way.
			String response="failure";
			try {
				JSONParser jParser = new JSONParser();
				JSONObject jsonJ = jParser.getJSONFromUrl(args[0]);
				response = jsonJ.getString("response");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			try {
				if(!response.equals("failure")){
					Toast.makeText(ActivityMCMenu.this, "Operacion realizada exitosamente", Toast.LENGTH_LONG).show();
					
					SharedPreferences settings = getSharedPreferences("MisPreferencias",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// Stores the server's reply verbatim; onCreate later treats only "desactivar"
					// as off.
					editor.putString("notificaciones", response);
					editor.commit();
					
				}
				else{
					Toast.makeText(ActivityMCMenu.this, "Ha ocurrido un error", Toast.LENGTH_LONG).show();	
				}
				
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
