package com.teldatra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.teldatra.remote.Main;
import com.teldatra.remote.R;
import com.teldatra.remote.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * THE START, not part of the product: runs the app under Robolectric, the host here, doing what
 * the phone would do around it. Run it with `mvn -q test -Dtest=Launch`. It sets the phone's
 * ANDROID_ID, registers the MediaStore stand-in, starts SplashScreen as the launcher does, starts
 * the Main intent that SplashScreen asks for, lets the stand-in devices appear, then writes
 * target/main-screen.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/** The phone's part: its ANDROID_ID (Main reads it as hex) and its music library. */
	public static void phone() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5eed1234abcd");
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
	}

	/** Starts SplashScreen, lets its second pass, and returns the intent it started Main with. */
	public static Intent splash() throws InterruptedException {
		return nextActivity(Robolectric.buildActivity(SplashScreen.class).setup().get());
	}

	/** Waits, at most 5 s, for the activity that the splash screen starts, as the phone would. */
	public static Intent nextActivity(SplashScreen splash) throws InterruptedException {
		Intent next;
		for (int i = 0; (next = shadowOf(splash).getNextStartedActivity()) == null; i++) {
			if (i == 250) {
				throw new IllegalStateException("SplashScreen started nothing");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return next;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? "visible" : "hidden";
	}

	@Test
	public void start() throws Exception {
		phone();
		Main main = Robolectric.buildActivity(Main.class, splash()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Main screen (" + png.getPath() + "):");
		System.out.println("  device: " + text(main, R.id.device) + " (" + shown(main, R.id.device) + ")");
		System.out.println("  source: " + text(main, R.id.source) + " (" + shown(main, R.id.source) + ")");
		System.out.println("  volume: " + text(main, R.id.volume0) + text(main, R.id.volume1) + text(main, R.id.volume2)
				+ text(main, R.id.volume3) + text(main, R.id.volume4) + " dB (" + shown(main, R.id.volume) + ")");
		System.out.println("  off: " + shown(main, R.id.textOff));
	}
}
