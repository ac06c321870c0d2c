/*
 * Runs the app's main screen. On create it checks connectivity and registers the device for push
 * messages with GCM, and also with the app server on a background thread if needed. It then
 * fetches a JSON document keyed by the current hour and minute. GetJSON copies that JSON's strings
 * into the activity's fields on a worker thread, then wires four image buttons: two open
 * ActivityMCWeb with HTML text, and two "live" buttons that, when horario is "SI", open the live
 * content or toggle streaming of url through the shared MediaPlayer. The "sonido" preference
 * decides whether onPause stops playback, and onDestroy releases the player and the receiver.
 */
package com.valdavio.minutocero;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Calendar;

import org.json.JSONObject;

public class ActivityMCMain extends ActionBarActivity {
	
	//Tarea de registro en el servidor
    AsyncTask<Void, Void, Void> mRegisterTask;
	
	//Almacenar los parametros de configuración de la imagen
	DisplayImageOptions options;
	
	//Variables
	ImageView audiosImage, entrevistasImage, playImage, enVivoVideoImage, enVivoAudioImage;
	/**
	 * Written by GetJSON on its worker thread and read only by click handlers attached in
	 * onPostExecute; horario must equal "SI" exactly for the live buttons to act.
	 */
	String horario= "";
	String abajo = "";
	String arriba = "";
	/**
	 * Serves both as the audio stream address and as the text shown in a toast when horario is not
	 * "SI".
	 */
	String url="";	
	String video="";
	String audios="";
	String videos="";
	/**
	 * Base query only; onCreate appends the hour and minute before the request is sent.
	 */
	String URLJSON = "http://app-server.example/mcero/contenido.php?hora=";
	ProgressDialog progressDialog; 
	
	// Cargador de imagenes
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	//Play al audio
	MediaPlayer mp = new MediaPlayer(); 
	
	/**
	 * Kept in a field so the progress dialog's cancel listener can cancel the running request.
	 */
	GetJSON json;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		//Mensaje de validacion de la conexion WiFi o 3G
		verificarConexion();
		
		// Inicializamos el objeto ProgressDialog
		progressDialog = new ProgressDialog(this);
		
		// Asegurarse que Server URL & SENDER id han sido configurados correctamente
		checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
		// Throws a NullPointerException with the localized config error if either constant is
		// null, stopping onCreate before any GCM call.
		checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
		
		// Verifica si el dispositivo tiene los servicios de Google para GCM
		GCMRegistrar.checkDevice(this);
		
		// Verifica si el Manifest está propiamente configurado
		GCMRegistrar.checkManifest(this);
		
		//Registra un BroadcastReceiver para registrar la respuesta del Server GCM
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				CommonUtilities.DISPLAY_MESSAGE_ACTION));
		
		// Obtener el regID cuando hay uno
		final String regId = GCMRegistrar.getRegistrationId(this);
		
		// An empty registration id means the device has no GCM id yet, so one is requested; server
		// registration is not started in this branch.
		if (regId.equals("")) { // no esta registrado
			GCMRegistrar.register(this, CommonUtilities.SENDER_ID); // Registrar con GCM
		} else {
			// The device has an id but the app server has not recorded it, so it is sent from a
			// background thread because it is a network call.
			if (!GCMRegistrar.isRegisteredOnServer(this)) {  // Aún no registrado en el servidor
				mRegisterTask = new AsyncTask<Void, Void, Void>() {
					
					@Override
					protected Void doInBackground(Void... params) {
						GCMIntentService.registerOnServer(getApplicationContext(), regId);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						// Cleared so onDestroy does not try to cancel a task that has already
						// finished.
						mRegisterTask = null;
					}
					
				};
				mRegisterTask.execute(null, null, null);
			}
		}		
		
		// Empty or failing image URLs show holder1; RGB_565 stores two bytes per pixel instead of
		// four, halving cached bitmap memory.
		options = new DisplayImageOptions.Builder()
	    .showImageForEmptyUri(R.drawable.holder1)
		.showImageOnFail(R.drawable.holder1) 
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565) 	
		.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())		
		.build();
		// The shared loader must be initialized before displayImage is called in
		// GetJSON.onPostExecute.
		ImageLoader.getInstance().init(config);
		
		//Incializando hora para JSON
		Calendar cal = Calendar.getInstance();
		// Calendar values are not zero-padded, so at 9:05 the query ends in "hora=9:5".
		URLJSON = URLJSON + cal.get(Calendar.HOUR_OF_DAY) +":"+ cal.get(Calendar.MINUTE);
		
		// Looked up here rather than in onPostExecute because onPause uses it even when the JSON
		// has not arrived yet.
		playImage = (ImageView) findViewById(R.id.imagePlay);
		
		json = new GetJSON();
		// Runs asynchronously, so the buttons have no click listeners until onPostExecute runs.
		json.execute(URLJSON);
		
		//Boton de opciones
		invalidateOptionsMenu();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflar menu: añade items de la action bar si está presente
		getMenuInflater().inflate(R.menu.activity_main_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//  Maneja los clicks en los items de la action bar 
		boolean returnValue=false;
		int id = item.getItemId();
		
		// The search action opens the settings screen; any other item goes to the default
		// handling.
		if (id == R.id.action_search) {
			Intent intent = new Intent(getApplicationContext(),ActivityMCMenu.class);
			startActivity(intent);  
			returnValue=true;
		}else{
			returnValue= super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
	
	//Verificar conectividad a través de Wifi o 3G
	
	boolean verificarConexion(){
		// Returns true when online; onCreate ignores the result, so setup continues behind the
		// dialog.
		boolean conexion =false;
		ConnectionDetector cd= new ConnectionDetector(this);
		
		// verificar si hay Internet
		if (!cd.isConnectingToInternet()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be dismissed with back, so its only button ends the whole process.
			builder.setMessage(R.string.no_conexion)
            .setCancelable(false)
            .setPositiveButton(R.string.salir_no_conexion, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
               		android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
			AlertDialog alert = builder.create();
			alert.show();	
		}else{
			conexion=true; 
		} 
		return conexion; 
	}
	
	
	//BroadcastReceiver para recibir  mensajes del servidor de Google
	private final BroadcastReceiver mHandleMessageReceiver =
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String newMessage = intent.getExtras().getString("message");
			
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels server registration only if it is still running.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		mp.release();
		// unregisterReceiver throws if the receiver is not registered; any exception here is
		// ignored so destruction completes.
		try {
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
		}
	}
	
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(
					getString(R.string.error_config, name));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			SharedPreferences settings = getSharedPreferences("MisPreferencias",Context.MODE_PRIVATE);
			String sonido = settings.getString("sonido","");
			
			// A missing preference reads as "", so playback is stopped on pause unless the user
			// turned sound on in ActivityMCMenu.
			if (!sonido.equals("activar")) {
				//Detiene también un flujo que aún se está preparando
				playImage.setImageResource(R.drawable.botonplay);
				mp.reset();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Asyntask para extraer el JSON
	public class GetJSON extends AsyncTask<String, Void, String> {
		
		/**
		 * Cancelling the dialog with back cancels the request and leaves the activity.
		 */
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.cargando));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {
                     json.cancel(true);
                     ActivityMCMain.this.onBackPressed();  
                }
           });
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... args) {
			try {
				JSONParser jParser = new JSONParser(); 
				// Expects a top-level "JSON" object; a network error or missing key jumps to the
				// catch, so that key and the ones read after it keep their earlier values, which
				// are empty on the first run.
				JSONObject jsonJ = jParser.getJSONFromUrl(args[0]).getJSONObject("JSON");
				url = jsonJ.getString("url");
				abajo = jsonJ.getString("abajo");
				arriba = jsonJ.getString("arriba");
				horario=jsonJ.getString("horario");
				video=jsonJ.getString("vivo");
				audios=jsonJ.getString("audios");
				videos=jsonJ.getString("videos");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is not used; onPostExecute reads the fields directly.
			return url;
		}
		
		@Override
		protected void onPostExecute(String result) { 
			super.onPostExecute(result);
			audiosImage = (ImageView) findViewById(R.id.imageAudios);
			audiosImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),ActivityMCWeb.class );
					// EXTRA2 "texto" makes ActivityMCWeb render EXTRA1 as HTML rather than load it
					// as a URL.
					intent.putExtra("EXTRA1",audios);
					intent.putExtra("EXTRA2","texto");
					startActivity(intent);
				}
			});
			
			
			entrevistasImage = (ImageView) findViewById(R.id.imageEntrevistas);
			entrevistasImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),ActivityMCWeb.class );
					intent.putExtra("EXTRA1",videos);
					intent.putExtra("EXTRA2","texto");
					startActivity(intent);
				}
			});
			
			//Imagen de Video en vivo
			enVivoVideoImage = (ImageView) findViewById(R.id.imageVideoEnVivo);
			// arriba is the image URL for the live video button; if it is empty, holder1 is shown.
			imageLoader.displayImage(arriba, enVivoVideoImage, options);
			
			enVivoVideoImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (horario.equals("SI")) {
						Intent intent = new Intent(getApplicationContext(),ActivityMCWeb.class);
						
						intent.putExtra("EXTRA1", video);
						intent.putExtra("EXTRA2","texto");
						startActivity(intent);
					} else {
						Toast.makeText(ActivityMCMain.this, url, Toast.LENGTH_LONG).show();
						
					}
				}
			});
			
			
			//Imagen de audio en vivo
			enVivoAudioImage = (ImageView) findViewById(R.id.imageAudioEnVivo);
			imageLoader.displayImage(abajo, enVivoAudioImage, options);
			
			enVivoAudioImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					if (horario.equals("SI")) {
						try {
							// Toggles playback: if playing, reset returns the player to idle.
							// Otherwise it sets the source and prepares it asynchronously,
							// starting it in onPrepared, with the pause icon shown at once while
							// preparing.
							if (mp.isPlaying()) {
								playImage.setImageResource(R.drawable.botonplay);
								mp.reset();
								
							} else {
								playImage.setImageResource(R.drawable.botonpause);
								mp.setDataSource(url);
								mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
									public void onPrepared(MediaPlayer player) {
										player.start();
									}
								});
								mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
									public boolean onError(MediaPlayer player, int what, int extra) {
										playImage.setImageResource(R.drawable.botonplay);
										player.reset();
										// Returning true marks the error as handled after the
										// player is reset to idle.
										return true;
									}
								});
								mp.prepareAsync();
							}
						} catch (Exception e) {
							// setDataSource throws when the player is not idle; for example, a
							// second tap while it is still preparing lands here and resets it.
							e.printStackTrace();
							playImage.setImageResource(R.drawable.botonplay);
							mp.reset();
						}
					} else {
						Toast.makeText(ActivityMCMain.this, url, Toast.LENGTH_LONG).show();
						
					}
				}
			});
			
			
			//Una vez recibido el Json se cierra el dialogo
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
		}
		
	}
	
	
}
