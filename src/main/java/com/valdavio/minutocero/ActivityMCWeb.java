/*
 * Shows the content passed in the EXTRA1 extra inside a WebView with JavaScript enabled. When
 * EXTRA2 is "link", EXTRA1 is loaded as a URL; otherwise it is rendered as HTML text. A progress
 * dialog covers the page for a fixed seven seconds, whatever the load progress.
 */
package com.valdavio.minutocero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ActivityMCWeb extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web);
		
		//Mensaje de validacion de la conexion WiFi o 3G
		verificarConexion();
		
		Intent intent = getIntent();
		final String contenido = intent.getExtras().getString("EXTRA1");
		final String tipo = intent.getExtras().getString("EXTRA2");
		
		WebView mWebView = (WebView) findViewById(R.id.webView2); 

		mWebView.getSettings().setJavaScriptEnabled(true); 
		// A plain WebViewClient keeps followed links inside this WebView.
		mWebView.setWebViewClient(new WebViewClient());
		if(tipo.equals("link")){
		mWebView.loadUrl(contenido);
		}
		else{
			// A null base URL renders the HTML with no origin for resolving relative links.
			mWebView.loadDataWithBaseURL(null, contenido,"text/html","utf-8",null);
		}
		
		final ProgressDialog dialog = new ProgressDialog(this); 
		dialog.setMessage(getString(R.string.cargando));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		Handler handler = new Handler(); 
		// Dismissed after 7000 ms on a timer, not when the page finishes loading.
		handler.postDelayed(new Runnable() {
		     public void run() {    
		         dialog.dismiss();  
		     }
		}, 7000);
	}
	
	//Verificar conectividad a través de Wifi o 3G
	
	boolean verificarConexion(){
		
		boolean conexion =false;
		ConnectionDetector cd= new ConnectionDetector(this);
		// The dialog cannot be dismissed with back; its button ends the whole process.
		if (!cd.isConnectingToInternet()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
	
	//Vaciar el contenido del WebView
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        WebView mWebView= (WebView) findViewById(R.id.webView2);
        // Loads an empty page so the WebView stops showing the previous content.
        mWebView.loadData("", "text/html", "utf-8");
        
    }
	
}
