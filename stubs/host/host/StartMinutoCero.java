/*
 * The host's part of the start (README): Robolectric stands in for the device. It starts the app server
 * stand-in, launches the app's launcher activity as the launcher would, runs the services the app starts,
 * lets the content load and saves a picture of the screen to target/minutocero.png. Not part of the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import appserver.AppServer;

import com.valdavio.minutocero.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMinutoCero {
	
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		AppServer server = new AppServer();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			Robolectric.buildService((Class) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
		}
		ImageView live = activity.findViewById(R.id.imageVideoEnVivo);
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& (live.getDrawable() == null || ((ImageView) activity.findViewById(R.id.imageAudioEnVivo)).getDrawable() == null);) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/minutocero.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/minutocero.png");
		server.stop();
	}
}
