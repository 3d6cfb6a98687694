package com.teldatra.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

/**
 * Shows the splash screen for one second, computes the layout dimensions of
 * the main screen and then starts it.
 */
public class SplashScreen extends Activity {

	private Handler handler;
	private Thread thread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		handler = new Handler();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		thread = new Thread() {
			@Override
			public void run() {
				try {
					// This runs on a worker thread so the one-second wait does not block the UI;
					// if interrupted, because the screen stopped, the main screen is not opened.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				// The handler was built in onCreate on the UI thread, so goToMainScreen and
				// startActivity run there.
				handler.post(new Runnable() {
					public void run() {
						goToMainScreen();
					}
				});
			}
		};
		thread.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A wait left from this start opens nothing; the next onStart waits its own second.
		thread.interrupt();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void goToMainScreen() {
		DimensionCalculator calculator = new DimensionCalculator(this);
		int screenW = calculator.getScreenWidth();
		int screenH = calculator.getScreenHeight();
		
		/** Send SMALL if screenHeight is smaller than 480, MEDIUM if it is in-between 480 and 1280 and HIGH if it is bigger than 1280 */
		int idPicture;
		if (screenH < 480) {
			idPicture = TeldatraView.SMALL;
		} else if (screenH < 1280) {
			idPicture = TeldatraView.MEDIUM;
		} else {
			idPicture = TeldatraView.HIGH;
		}

		float[] dpis = calculator.getScreenDPI();
		float deviceDiagonal = (float) Math.sqrt(Math.pow(screenH, 2) + Math.pow(screenW, 2));
		// Index 0 scales horizontal lengths, 1 vertical ones, 2 the diagonal and 3 the dot size.
		// E.g. 720x1280 px at 320 dpi gives a diagonal of 1468.6/320 = 4.59 inches, so the ratio
		// stays 2.72.
		float screenDiagonalInches = deviceDiagonal / dpis[2];

		/** Width of the background picture in inches */
		float calculatedRatio = 2.72f;
		if (screenDiagonalInches > 7.0f) {
			calculatedRatio = 3.1f; // screens larger than 7 inches
		}

		/** Picture width in pixels and the width needed with its margins */
		int volumeUnitRadius = Math.round(dpis[0] * calculatedRatio);
		int backgroundNeededWidth = (int) (volumeUnitRadius + 2.0f * dpis[0] * 0.08f);
		int volumeUnitHeight = (int) (volumeUnitRadius * dpis[1] / dpis[0]);
		int realBgrdHeight = (int) (backgroundNeededWidth * dpis[1] / dpis[0]);
		int backgroundWidth;
		int backgroundHeight;
		// The full-size picture is kept only if both its width and height with margins fit. In the
		// example, 870 + 51 = 921 > 720, so it shrinks to 668 px.
		if (backgroundNeededWidth <= screenW && realBgrdHeight <= screenH) {
			backgroundWidth = volumeUnitRadius;
			backgroundHeight = volumeUnitHeight;
		} else {
			/** Shrink the picture to the screen width minus the margins */
			backgroundWidth = (int) (screenW - 0.16f * dpis[0]);
			backgroundHeight = (int) (backgroundWidth * dpis[1] / dpis[0]);
		}

		// The dpis[0] terms cancel, so this is 1.17 * backgroundWidth / 3.1, e.g. 668 gives 252.
		float circlePlusMarginRadius = 1.17f * dpis[0] * (backgroundWidth / dpis[0]) / 3.1f;
		float outerRadius = backgroundWidth / 2 + 0.08f * dpis[0];

		/** The circle is centered on the screen */
		float centery = screenH / 2.0f;
		float centerx = screenW / 2.0f;

		int volumeSize = (int) (circlePlusMarginRadius * 2 / 3);
		int volPadding = (int) ((screenW / 2 - (0.65 * circlePlusMarginRadius)));
		int volumeUnitWidth = volumeSize/2;
		int dBSize = volumeSize/3;
		int bottomMarginDb = (int) ((screenH / 2)+ volumeSize * 0.35 * dpis[0] / dpis[1]);
		int leftMarginDb = screenW / 2;

		int deviceSize = (int) (volumeSize*0.23);
		int sourceSize = (int) (volumeSize*0.38);
		int teldatraSize = (int) (volumeSize*0.5);
		
		/**
		 * Draw the circle using an array of dots: x, y, size and color for each dot
		 */
		float dotSize = 30.0f;
		int nbDots = TeldatraView.NB_DOTS; // nb of dots to be displayed
		float incrementAngle = 0;
		// Each dot takes four ints in a row: x, y, size and color.
		int[] dots = new int[nbDots * 4];
		int dotSizePixel = (int) (dotSize * dpis[3]);
		float ellipseCircleMargin = 9*circlePlusMarginRadius/10 * dpis[0]/ dpis[1] * dpis[0] / dpis[1];

		for (int i = 0; i < nbDots; i++) {

			float sintheta = (float) Math.sin(incrementAngle);
			float costheta = (float) Math.cos(incrementAngle);
			dots[i * 4] = (int) (ellipseCircleMargin * sintheta * dpis[0] / dpis[2]
					+ centerx - 0.1 * dotSizePixel);
			dots[i * 4 + 1] = (int) (ellipseCircleMargin * costheta * dpis[1] / dpis[2]
					+ centery - 0.9 * dotSizePixel);

			dots[i * 4 + 2] = dotSizePixel;
			if (i < 13) {
				// The top byte is 0, so only the RGB bits are set.
				dots[i * 4 + 3] = 0x00FFFFFF;
			} else if (i == 13) {
				dots[i * 4 + 3] = 0x00E0C7AF;
			} else if (i == 14) {
				dots[i * 4 + 3] = 0x00E49E7A;
			} else if (i == 15) {
				dots[i * 4 + 3] = 0x00E45E28;
			}

			// 16 steps of 22.5 degrees close the circle, starting straight below the center; each
			// dot is larger than the one before.
			incrementAngle -= Math.toRadians(22.5);
			dotSizePixel += circlePlusMarginRadius*0.08;
		}

		/** Intent to start main screen */
		Intent intent = new Intent(SplashScreen.this, Main.class);
		intent.putExtra("centerX", centerx);
		intent.putExtra("centerY", centery);
		intent.putExtra("screenHeight", screenH);
		intent.putExtra("screenWidth", screenW);
		intent.putExtra("innerRadius", circlePlusMarginRadius);
		intent.putExtra("outerRadius", outerRadius);
		intent.putExtra("newHeight", backgroundHeight);
		intent.putExtra("newWidth", backgroundWidth);
		intent.putExtra("backgroundRes", idPicture);
		intent.putExtra("bottomMarginDb", bottomMarginDb);
		intent.putExtra("leftMarginDb", leftMarginDb);
		intent.putExtra("volumeSize", volumeSize);
		intent.putExtra("volumePadding", volPadding);
		intent.putExtra("dBSize", dBSize);
		intent.putExtra("volumeUnitWidth", volumeUnitWidth);
		intent.putExtra("deviceSize", deviceSize);
		intent.putExtra("sourceSize", sourceSize);
		intent.putExtra("teldatraSize", teldatraSize);
		intent.putExtra("dots", dots);

		startActivity(intent);
		// Finishing keeps the splash screen out of the back stack.
		finish();

		/** Slide in animation for going to main screens */
		overridePendingTransition(R.anim.activity, R.anim.splash);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/**
		 * Ignore the back button while the splash screen is shown
		 */
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
