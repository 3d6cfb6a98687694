/*
 * Drives SplashScreen under Robolectric: it must ignore Back, wait at least a second and start
 * Main with screen geometry extras; leaving before then must start nothing, and returning waits
 * again; screen qualifiers fed through geometry must yield the expected sizes. Real sleeps plus
 * looper idling stand for elapsed time.
 */
package com.teldatra.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.teldatra.stubs.Launch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SplashScreenTest extends AppTest {

	@Test
	public void splashIgnoresBackWaitsOneSecondThenOpensMain() throws Exception {
		long start = System.currentTimeMillis();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(splash.isFinishing());
		ImageView background = (ImageView) splash.findViewById(R.id.background);
		assertEquals(R.drawable.splashbackground, shadowOf(background.getDrawable()).getCreatedFromResId());
		// Polls every 20 ms, up to 250 times, idling the main looper, and returns the intent the
		// splash started.
		Intent next = Launch.nextActivity(splash);
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertTrue(splash.isFinishing());
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		int width = next.getIntExtra("screenWidth", 0), height = next.getIntExtra("screenHeight", 0);
		assertTrue(width > 0 && height > 0);
		assertEquals(width / 2f, next.getFloatExtra("centerX", 0), 0);
		assertEquals(64, next.getIntArrayExtra("dots").length);
		// Built from the very intent the splash sent and stored in the inherited main field that
		// text reads.
		main = Robolectric.buildActivity(Main.class, next).setup().get();
		idle(2500);
		assertEquals("Living Room", text(R.id.device));
	}

	@Test
	public void leavingTheSplashScreenOpensNothingAndReturningWaitsAgain() throws Exception {
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		splash.pause().stop();
		// 1200 ms outlasts the one-second wait, so a pending launch would now be due.
		Thread.sleep(1200);
		idle(10);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		splash.restart().resume();
		// getNextStartedActivity removes the intent it returns, so this consumes the launch made
		// after resuming and the null below shows no second one follows.
		Launch.nextActivity(splash.get());
		Thread.sleep(1200);
		idle(10);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	/**
	 * Calls goToMainScreen at once rather than waiting; at mdpi one dp is one pixel, so the
	 * qualifier sizes equal the pixel values asserted.
	 */
	private Intent geometry(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		splash.goToMainScreen();
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void geometryForSmallAndLargeScreens() {
		// 3.2 inches: the 2.72 inch picture and its margins do not fit, so it shrinks to the width
		Intent small = geometry("w320dp-h400dp-mdpi");
		assertEquals(0, small.getIntExtra("backgroundRes", -1));
		assertEquals(400, small.getIntExtra("screenHeight", 0));
		assertEquals(294, small.getIntExtra("newWidth", 0));
		assertEquals(294, small.getIntExtra("newHeight", 0));
		assertEquals(200f, small.getFloatExtra("centerY", 0), 0);
		// 1.17 × 294 / 3.1 ≈ 110.96, checked to within 0.01.
		assertEquals(1.17f * 294 / 3.1f, small.getFloatExtra("innerRadius", 0), 0.01f);
		// 9.6 inches: the 3.1 inch picture fits whole
		Intent large = geometry("w800dp-h1300dp-mdpi");
		assertEquals(2, large.getIntExtra("backgroundRes", -1));
		assertEquals(496, large.getIntExtra("newWidth", 0));
		// 248, half of 496, plus 0.08 inch at mdpi's 160 dpi, which is 12.8, gives 260.8.
		assertEquals(496 / 2 + 0.08f * 160, large.getFloatExtra("outerRadius", 0), 0.01f);
		Intent medium = geometry("w480dp-h800dp-mdpi");
		assertEquals(1, medium.getIntExtra("backgroundRes", -1));
	}
}
