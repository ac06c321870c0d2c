/*
 * Robolectric tests that drive the app's activities and GCM service against a new AppServer for
 * each test. Helpers set the local time by swapping the default time zone and pump the main looper
 * until background work lands. Results are read from shadows, shared preferences and the server's
 * notificaciones map. stopServer restores the saved zone and tears down the ImageLoader singleton.
 */
package com.valdavio.minutocero;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Robolectric.buildService;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.*;

import appserver.AppServer;

import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MinutoCeroTest {
	
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when JUnit builds the instance for a test, before main() replaces the default, so
	 * stopServer can put it back.
	 */
	final TimeZone zone = TimeZone.getDefault();
	AppServer server;
	
	@Before
	public void startServer() throws Exception {
		// Each test binds a new server on the same port, so the previous one must already be
		// stopped in stopServer.
		server = new AppServer();
	}
	
	@After
	public void stopServer() {
		server.stop();
		TimeZone.setDefault(zone);
		// ImageLoader is a singleton that outlives the test; it is destroyed only if the app
		// initialised it.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}
	
	//Pantalla principal abierta a la hora local H:M, con el diálogo de carga cerrado al llegar la respuesta
	ActivityController<ActivityMCMain> main(int hour, int minute) throws Exception {
		long now = System.currentTimeMillis() % 86400000L;
		// The offset makes local time read hour:minute right now. At 10:00 UTC (36,000,000 ms),
		// main(12, 0) sets an offset of 7,200,000, that is UTC+2. Offsets may be negative and stay
		// within an int.
		TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60 + minute) * 60000L - now), "hora"));
		ActivityController<ActivityMCMain> c = buildActivity(ActivityMCMain.class).setup();
		// The loading dialog must already be up when setup returns, before the server answers.
		assertTrue(ShadowDialog.getShownDialogs().contains(c.get().progressDialog));
		waitFor(() -> !c.get().progressDialog.isShowing());
		return c;
	}
	
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds of 25 ms, about ten seconds; each round runs main-thread tasks posted
		// by background threads, then sleeps to give those threads time.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}
	
	//Rojo de la imagen mostrada, sobre el centro (donde los botones no tienen texto)
	static int red(Activity a, int id) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable();
		// Returns -1 while no image is set. Otherwise it samples at half the width and a fifth of
		// the height, e.g. pixel (100, 20) of a 200×100 bitmap.
		return d == null ? -1 : Color.red(d.getBitmap().getPixel(d.getBitmap().getWidth() / 2, d.getBitmap().getHeight() / 5));
	}
	
	Intent tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// Null when the click started no activity.
		return shadowOf(app).getNextStartedActivity();
	}
	
	Intent web(String extra1, String extra2) {
		// EXTRA1 holds a URL or HTML and EXTRA2 says which, "link" or "texto", as the web page
		// test shows.
		return new Intent().putExtra("EXTRA1", extra1).putExtra("EXTRA2", extra2);
	}
	
	void registerDevice() throws Exception {
		buildActivity(ActivityMCMain.class).setup();
		// Starting ActivityMCMain queues GCM service intents; each is run through a new
		// GCMIntentService until none are left.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			buildService(GCMIntentService.class, i).create().startCommand(0, 1);
		}
		// Server registration happens on the service's worker thread, so wait for the flag.
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
	}
	
	SharedPreferences prefs() {
		return app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
	}
	
	@Test
	public void startShowsLiveImagesFromServer() throws Exception {
		ActivityMCMain a = main(12, 0).get();
		// Both images come from the server; they are told apart by the red sample.
		waitFor(() -> red(a, R.id.imageVideoEnVivo) > 200 && red(a, R.id.imageAudioEnVivo) == 0);
	}
	
	@Test
	public void unreachableServerShowsHolder() throws Exception {
		server.stop();
		ActivityMCMain a = main(12, 0).get();
		// Expected sample of the holder image shown when the download fails.
		assertEquals(0x9E, red(a, R.id.imageVideoEnVivo));
		assertEquals(0x9E, red(a, R.id.imageAudioEnVivo));
	}
	
	@Test
	public void noConnectionShowsDialogThatEndsApp() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		buildActivity(ActivityMCMain.class).setup();
		buildActivity(ActivityMCWeb.class, web("", "texto")).setup();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Drops loading dialogs so only the two no-connection alerts remain, one from each
		// activity.
		dialogs.removeIf(d -> d instanceof ProgressDialog);
		assertEquals(2, dialogs.size());
		for (Dialog d : dialogs) {
			assertEquals(app.getString(R.string.no_conexion), shadowOf((AlertDialog) d).getMessage());
			// Cleared before each click so wasKilled reflects only this alert's button.
			ShadowProcess.clearKilledProcesses();
			((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		}
	}
	
	@Test
	public void audiosOpenPage() throws Exception {
		Intent page = tap(main(12, 0).get(), R.id.imageAudios);
		assertEquals(ActivityMCWeb.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("EXTRA1").startsWith("<h2>Audios"));
	}
	
	@Test
	public void interviewsOpenPage() throws Exception {
		assertTrue(tap(main(12, 0).get(), R.id.imageEntrevistas).getStringExtra("EXTRA1").startsWith("<h2>Entrevistas"));
	}
	
	@Test
	public void liveVideoOpensPageOnSchedule() throws Exception {
		// 7:30 falls inside a scheduled program, so the tap opens its page.
		assertTrue(tap(main(7, 30).get(), R.id.imageVideoEnVivo).getStringExtra("EXTRA1").startsWith("<h2>Minuto Cero Mañana"));
	}
	
	@Test
	public void offScheduleToastsNextProgram() throws Exception {
		ActivityMCMain a = main(12, 0).get();
		for (int id : new int[] {R.id.imageVideoEnVivo, R.id.imageAudioEnVivo}) {
			// Off schedule, a tap starts nothing and toasts the server's "url" text, which names
			// the next program after 12:00.
			assertNull(tap(a, id));
			assertEquals("Fuera de horario. Próxima transmisión: Minuto Cero Noche a las 19:00", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(a.mp.isPlaying());
	}
	
	//Audio en vivo sonando a las 20:00, con el botón de pausa (rojo)
	ActivityMCMain playingLive(ActivityController<ActivityMCMain> c) {
		ActivityMCMain a = c.get();
		// Registers the stream with an hour's duration (3,600,000 ms) and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://app-server.example/mcero/radio/envivo.mp3"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		tap(a, R.id.imageAudioEnVivo);
		//El flujo se prepara fuera del hilo de la pantalla
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(a.mp).getState());
		// Idling delivers the prepared callback, after which the player must be playing.
		shadowOf(Looper.getMainLooper()).idle();
		// The pause button samples above 150 red; the play button samples below 100.
		assertTrue(a.mp.isPlaying() && red(a, R.id.imagePlay) > 150);
		return a;
	}
	
	@Test
	public void liveAudioPlaysAndStops() throws Exception {
		ActivityController<ActivityMCMain> c = main(20, 0);
		ActivityMCMain a = playingLive(c);
		tap(a, R.id.imageAudioEnVivo);
		assertFalse(a.mp.isPlaying());
		assertTrue(red(a, R.id.imagePlay) < 100);
		//Un flujo que falla vuelve a play y se puede reintentar
		tap(a, R.id.imageAudioEnVivo);
		shadowOf(a.mp).invokeErrorListener(1, 0);
		assertTrue(red(a, R.id.imagePlay) < 100);
		playingLive(c);
	}
	
	@Test
	public void leavingStopsStreamUnlessBackgroundSound() throws Exception {
		for (String sonido : new String[] {"desactivar", "activar"}) {
			prefs().edit().putString("sonido", sonido).commit();
			ActivityController<ActivityMCMain> c = main(20, 0);
			playingLive(c);
			c.pause();
			// Pausing keeps the stream only with "activar"; destroy releases it in both cases.
			assertEquals(sonido.equals("activar"), c.get().mp.isPlaying());
			c.destroy();
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(c.get().mp).getState());
		}
	}
	
	@Test
	public void menuItemOpensMenu() throws Exception {
		assertTrue(shadowOf(main(12, 0).get()).clickMenuItem(R.id.action_search));
		assertEquals(ActivityMCMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void notificationsSwitchAsksServerAndStoresAnswer() throws Exception {
		registerDevice();
		ToggleButton toggle = buildActivity(ActivityMCMenu.class).setup().get().findViewById(R.id.toggleButton1);
		// On for a freshly registered device.
		assertTrue(toggle.isChecked());
		toggle.performClick();
		// The server answers with the operation it applied, which the app reports as success.
		waitFor(() -> "Operacion realizada exitosamente".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("desactivar", server.notificaciones.get(GCMRegistrar.getRegistrationId(app)));
		// The emptied map makes the regId unknown, so modify answers "failure".
		server.notificaciones.clear();
		toggle.performClick();
		waitFor(() -> "Ha ocurrido un error".equals(ShadowToast.getTextOfLatestToast()));
		//Sin respuesta del servidor también es un error
		server.stop();
		toggle.performClick();
		// The count tells this third toast apart from the identical second one.
		waitFor(() -> ShadowToast.shownToastCount() == 3 && "Ha ocurrido un error".equals(ShadowToast.getTextOfLatestToast()));
		// Failed calls leave the last successful answer stored.
		assertEquals("desactivar", prefs().getString("notificaciones", ""));
	}
	
	@Test
	public void soundSwitchShowsAndStoresSonido() {
		prefs().edit().putString("sonido", "activar").commit();
		ToggleButton toggle = buildActivity(ActivityMCMenu.class).setup().get().findViewById(R.id.toggleButton2);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertEquals("desactivar", prefs().getString("sonido", ""));
	}
	
	@Test
	public void webPageLoadsLinkOrHtmlClosesDialogAndEmptiesOnLeave() {
		ActivityController<ActivityMCWeb> c = buildActivity(ActivityMCWeb.class, web("http://app-server.example/", "link")).setup();
		WebView page = c.get().findViewById(R.id.webView2);
		assertEquals("http://app-server.example/", shadowOf(page).getLastLoadedUrl());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog closes between 6.9 and 7 seconds of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(dialog.isShowing());
		c.destroy();
		// Destroying the activity loads empty data into the page.
		assertEquals("", shadowOf(page).getLastLoadData().data);
		page = buildActivity(ActivityMCWeb.class, web("<p>Hola</p>", "texto")).setup().get().findViewById(R.id.webView2);
		assertEquals("<p>Hola</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
	}
	
	@Test
	public void firstStartRegistersWithGcmAndServerThenLaterStartCompletesServerRegistration() throws Exception {
		registerDevice();
		String regId = GCMRegistrar.getRegistrationId(app);
		// A new device is stored as "activar". Removing it and clearing the flag looks like a
		// server that lost the registration.
		assertEquals("activar", server.notificaciones.remove(regId));
		GCMRegistrar.setRegisteredOnServer(app, false);
		buildActivity(ActivityMCMain.class).setup();
		// With a regId already stored, no GCM service is started; only the server step is redone.
		assertNull(shadowOf(app).getNextStartedService());
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(app) && server.notificaciones.containsKey(regId));
		//Los cambios de registro llegan a la pantalla principal por displayMessage
		List<Intent> shown = shadowOf(app).getBroadcastIntents();
		assertEquals("Dispositivo registrado en el servidor", shown.get(shown.size() - 1).getStringExtra("message"));
		assertFalse(shadowOf(app).getReceiversForIntent(shown.get(0)).isEmpty());
	}
	
	@Test
	public void gcmMessageShowsNotificationThatOpensMain() throws Exception {
		// The RECEIVE action routes the intent to onMessage.
		buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hoy: entrevista"))
				.create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message is handled on the service's worker thread, hence the wait.
		waitFor(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Hoy: entrevista", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ActivityMCMain.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
