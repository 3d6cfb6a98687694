/*
 * Drives Main under Robolectric, moving the clock with idle, and checks device discovery and
 * choice, volume from the ring, keys and digits, the source and power menus, demo mode and how
 * Teldatra unpacks a device's packed state. Edits to the device file reach the app only at its
 * next poll, so each edit is followed by idle before asserting. Assertions on param0 read that
 * packed word: the low 16 bits hold the level, bit 17 mute, bits 18 to 22 the source index and bit
 * 31 power.
 */
package com.teldatra.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.teldatra.remotecontrol.Teldatra;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;

/** The jobs of the main screen, from discovery to demo mode, and the rules they rest on. */
public class MainTest extends AppTest {
	static final long POWER = 1L << 31, MUTE = 1L << 17;

	/**
	 * Down time of the gesture in progress, given to each later MOVE and UP so they belong to the
	 * same gesture as their DOWN.
	 */
	private long downTime;

	/** A touch at (x, y) in the window, sent through the activity as the phone does. */
	void touch(int action, double x, double y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		MotionEvent event = MotionEvent.obtain(downTime, now, action, (float) x, (float) y, 0);
		main.dispatchTouchEvent(event);
		event.recycle();
	}

	void tap(double x, double y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// The touch is held 50 ms and 60 ms pass after release, so handlers posted by the gesture
		// run before the next step.
		idle(50);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(60);
	}

	@Test
	public void discoveryShowsTheFirstDeviceAfterTwoSecondsAndOldOnesNeedUpdate() throws Exception {
		startMain();
		// One second in, both devices are listed but none is selected, since the first is taken
		// only when the 2 s start timeout ends.
		idle(1000);
		assertNull(main.deviceManager.getDeviceSelected());
		assertEquals(Arrays.asList("Living Room", "Studio"), Arrays.asList(
				main.deviceManager.getListTeldatra().values().stream().map(Teldatra::getName).toArray()));
		assertTrue(visible(R.id.progress));
		idle(1500);
		assertEquals("Living Room", text(R.id.device));
		assertEquals("Optical 3", text(R.id.source));
		// Each level is half a dB and 195 reads 0 dB, so level 155 reads (155 - 195) / 2 = -20.0.
		assertEquals("-20.0", volumeText());
		assertTrue(visible(R.id.device) && visible(R.id.volume) && visible(R.id.circle));
		assertFalse(visible(R.id.muteImage) || visible(R.id.textOff) || visible(R.id.progress));
		// level 155 fills dots 1 to 9 and fades the tenth in
		assertEquals(0xFF, ((TextView) main.findViewById(R.id.dot9)).getCurrentTextColor() >>> 24);
		// 155 = 9 × 16 + 11, so dots 1 to 9 are opaque and the tenth gets alpha 11 × 255 / 15 =
		// 187.
		assertEquals(11 * 255 / 15, ((TextView) main.findViewById(R.id.dot10)).getCurrentTextColor() >>> 24);

		// String.replace changes every occurrence; after both edits the file lists a device at
		// 00:1E:C0:00:00:03 and every version 520 reads 516, which must bring up the need-update
		// dialog and keep that address out of the list.
		editDevices("INT_Device_Version=520", "INT_Device_Version=516");
		editDevices("STR_Device_MacAddress=00:1E:C0:00:00:02", "STR_Device_MacAddress=00:1E:C0:00:00:03");
		idle(300);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.needUpdateTitle), shadowOf(dialog).getTitle());
		assertFalse(main.deviceManager.getListTeldatra().containsKey("00:1E:C0:00:00:03"));
	}

	@Test
	public void deviceChoiceFollowsSavedDeviceStartTimeoutDemoAndStreamOwner() throws Exception {
		// a manager stopped before its start timeout takes no device afterwards
		startMain();
		// Closing after 300 ms stops the manager before its timeout; the 2 s that follow must
		// neither select a device nor save one under lastSelected.
		idle(300);
		close();
		idle(2000);
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("teldatraUser", 0).getString("lastSelected", null));

		// With a saved MAC, that device is taken as soon as it appears, 300 ms in, without waiting
		// for the start timeout.
		RuntimeEnvironment.getApplication().getSharedPreferences("teldatraUser", 0).edit()
				.putString("lastSelected", "00:1E:C0:00:00:02").commit();
		startMain();
		idle(300);
		assertEquals("Studio", selected().getName());
		close();

		// in demo even the saved device is not taken when it appears
		startMain();
		Main.demo = true;
		idle(300);
		assertNull(main.deviceManager.getDeviceSelected());
		Main.demo = false;
		// Once demo ends, the start timeout still picks the first listed device.
		idle(2000);
		assertEquals("Living Room", selected().getName());

		// another phone streams to the device: only its owner may stream
		editDevices("INT_Device_OwnerID=0\nINT_Device_StreamID=0\nINT_Device_WiFi_RSSI=0x30",
				"INT_Device_OwnerID=1234\nINT_Device_StreamID=7\nINT_Device_WiFi_RSSI=0x30");
		idle(3500);
		assertFalse(main.deviceManager.isStreamingPossible());
		// Making this phone's ANDROID_ID the owner allows streaming again.
		editDevices("INT_Device_OwnerID=1234", "INT_Device_OwnerID=" + Main.ANDROID_ID);
		idle(300);
		assertTrue(main.deviceManager.isStreamingPossible());
	}

	@Test
	public void dragOnTheRingTurnsTheKnobAndChangesTheVolume() throws Exception {
		startWithDevice();
		TeldatraView view = main.mView;
		// Radius halfway between the ring's edges, so every point of the drag lies on the ring and
		// the DOWN starts tracking.
		double r = (view.innerRadius + view.outerRadius) / 2;
		// from the left of the ring clockwise to its top, a quarter turn across the -pi/pi seam
		touch(MotionEvent.ACTION_DOWN, view.centerX - r, view.centerY);
		for (int step = 1; step <= 10; step++) {
			// Angles run from pi to 3pi/2 in ten steps of pi/20; atan2 reports the first as
			// -0.95pi, CircleView unwraps that jump from pi, so each move adds pi/20 and the drag
			// totals pi/2.
			double angle = Math.PI + step * Math.PI / 20;
			idle(20);
			touch(MotionEvent.ACTION_MOVE, view.centerX + r * Math.cos(angle), view.centerY + r * Math.sin(angle));
		}
		touch(MotionEvent.ACTION_UP, view.centerX, view.centerY - r);
		// A quarter turn is 512 / 4 = 128 knob units, and 128 / 4 = 32 half-dB steps, so -20.0
		// becomes -4.0 and level 155 becomes 187.
		assertEquals("-04.0", volumeText());
		// The knob turns by the drag's angle, pi/2, shown as 90 degrees.
		assertEquals(90f, main.findViewById(R.id.rotatingKnob).getRotation(), 0.01f);
		assertEquals(187, param0() & 0xFFFF);
	}

	@Test
	public void phoneKeysChangeVolumeAndMute() throws Exception {
		startWithDevice();
		// Two steps up and one down leave one step: level 156, read as -19.5.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("-19.5", volumeText());
		assertEquals(156, param0() & 0xFFFF);
		// The mute key sets bit 17 and swaps the digits for the mute icon.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE));
		assertTrue((param0() & MUTE) != 0);
		assertTrue(visible(R.id.muteImage));
		assertFalse(visible(R.id.volume));
	}

	@Test
	public void tappingTheDigitsOrTheMuteIconTogglesMute() throws Exception {
		startWithDevice();
		// Clicking the digits mutes and clicking the mute icon unmutes; each is checked after 3.5
		// s, so the state is seen to hold over that time.
		main.findViewById(R.id.volume).performClick();
		idle(3500);
		assertTrue((param0() & MUTE) != 0);
		assertTrue(visible(R.id.muteImage));
		assertFalse(visible(R.id.volume) || visible(R.id.db));
		main.findViewById(R.id.muteImage).performClick();
		idle(3500);
		assertEquals(0, param0() & MUTE);
		assertTrue(visible(R.id.volume));
		assertFalse(visible(R.id.muteImage));
	}

	@Test
	public void deviceMenuChangesDevice() throws Exception {
		startWithDevice();
		assertEquals(Arrays.asList("Living Room", "Studio"), titles(menu(R.id.device)));
		choose(R.id.device, "Studio");
		assertEquals("Studio", text(R.id.device));
		assertEquals("Line 1", text(R.id.source));
		assertEquals("-30.0", volumeText());
		assertEquals("Studio", selected().getName());
	}

	@Test
	public void sourceMenuLeavesOutHiddenInputsAndChangesSource() throws Exception {
		startWithDevice();
		assertEquals(Arrays.asList("Optical 1", "Optical 2", "Optical 3", "Coaxial 1", "Coaxial 2", "AES/EBU", "Line 1",
				"Line 2", "Phono", "Air", "HDMI", "USB", "Ethernet", "Tuner", "My Music", "Turn off"), titles(menu(R.id.source)));
		choose(R.id.source, "Phono");
		assertEquals("Phono", text(R.id.source));
		// Choosing Phono writes source 8 into bits 18 to 22 at once; after 3.5 s the device
		// reports the same index.
		assertEquals(8, (param0() >> 18) & 0x1F);
		idle(3500);
		assertEquals(8, selected().getSourceIndex());
		// an older device without streaming has neither My Music nor Turn off
		choose(R.id.device, "Studio");
		assertFalse(titles(menu(R.id.source)).contains("My Music"));
		assertFalse(titles(menu(R.id.source)).contains("Turn off"));
	}

	@Test
	public void turnOffThenPowerOnOrFailAfterFifteenSeconds() throws Exception {
		startWithDevice();
		// Turn off clears bit 31, shows the off text and hides the controls.
		choose(R.id.source, "Turn off");
		idle(300);
		assertEquals(0, param0() & POWER);
		assertTrue(visible(R.id.textOff));
		assertFalse(visible(R.id.volume) || visible(R.id.source) || visible(R.id.circle));

		main.findViewById(R.id.textOff).performClick();
		assertTrue(visible(R.id.progress));
		idle(300);
		assertTrue((param0() & POWER) != 0);
		assertTrue(visible(R.id.volume) && visible(R.id.source));
		assertFalse(visible(R.id.progress) || visible(R.id.textOff));
		// 16 s pass with no toast, since power came back well inside the 15 s limit.
		idle(16000);
		assertNull(ShadowToast.getLatestToast());

		// a device that does not answer: the stand-in's updates no longer reach the app
		choose(R.id.source, "Turn off");
		idle(300);
		main.deviceManager.mHandler.removeMessages(DeviceManager.TIMEOUT_ELA);
		main.findViewById(R.id.textOff).performClick();
		// At 14.9 s the app still waits; 200 ms later the 15 s limit has passed, a toast names the
		// device and the off text returns.
		idle(14900);
		assertTrue(visible(R.id.progress));
		idle(200);
		assertEquals("Living Room " + main.getString(R.string.failedPowerOn), ShadowToast.getTextOfLatestToast());
		assertTrue(visible(R.id.textOff));
		assertFalse(visible(R.id.progress));
	}

	@Test
	public void knobWithoutDeviceShowsTheNoDeviceDialog() throws Exception {
		startMain();
		// 10 ms in, before the start timeout, no device is selected, so a tap on the knob's centre
		// opens the no-device dialog.
		idle(10);
		TeldatraView view = main.mView;
		tap(view.centerX, view.centerY);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertEquals(main.getString(R.string.noDeviceFound), shadowOf(dialog).getTitle());
		dialog.dismiss();
		// After the timeout a device is selected and the same tap opens no dialog, so the latest
		// one is still the dismissed one.
		idle(2500);
		tap(view.centerX, view.centerY);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void longPressShowsTheInfoDialogWithBothLicences() throws Exception {
		startWithDevice();
		// Holding the touch near the window's top-left corner for a second opens the info dialog.
		touch(MotionEvent.ACTION_DOWN, 2, 2);
		idle(1000);
		touch(MotionEvent.ACTION_UP, 2, 2);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		String licence = ((TextView) info.findViewById(R.id.license)).getText().toString();
		assertTrue(licence.startsWith("Teldatra Remote"));
		// The third-party note and the libela text follow each other, separated by a blank line.
		assertTrue(licence.contains(main.getString(R.string.thirdparty) + "\n\n" + main.getString(R.string.libela)));
		assertTrue(licence.contains("The device library is used under"));
	}

	/** Three double taps open the demo dialog, which is answered Yes. */
	void demoDialog(String message) {
		for (int i = 0; i < 3; i++) {
			tap(2, 2);
			tap(2, 2);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage());
		// Yes is the positive button; the 600 ms let the switch into or out of demo take effect.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(600);
	}

	@Test
	public void threeDoubleTapsStartAndStopTheDemo() throws Exception {
		Files.write(DEVICES.toPath(), new byte[0]);
		startWithDevice();
		demoDialog("Start the demo ?");
		assertEquals("My Demo D-Premier", text(R.id.device));
		// with no device listed, the digits hide behind the mute icon and the icon brings them back
		main.findViewById(R.id.volume).performClick();
		assertTrue(visible(R.id.muteImage));
		assertFalse(visible(R.id.volume) || visible(R.id.volume0));
		main.findViewById(R.id.muteImage).performClick();
		assertTrue(visible(R.id.volume) && visible(R.id.volume0));
		assertFalse(visible(R.id.muteImage));
		demoDialog("Stop the demo ?");

		// Restoring the file brings Living Room back within 300 ms.
		restoreDevices();
		idle(300);
		assertEquals("Living Room", text(R.id.device));
		demoDialog("Start the demo ?");
		assertTrue(Main.demo);
		assertEquals("My Demo D-Premier", text(R.id.device));
		assertEquals(Arrays.asList("My Demo D-Premier", "My 2nd D-Premier"), titles(menu(R.id.device)));
		choose(R.id.device, "My 2nd D-Premier");
		assertEquals("My 2nd D-Premier", text(R.id.device));
		assertEquals(Arrays.asList("Optical 1", "Optical 2", "Line 1", "Phono", "AES/EBU", "Air", "My Music", "Turn off"),
				titles(menu(R.id.source)));
		choose(R.id.source, "Phono");
		assertEquals("Phono", text(R.id.source));
		// A volume key in demo mode leaves the selected device's packed word unchanged.
		long before = param0();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(before, param0());

		demoDialog("Stop the demo ?");
		assertFalse(Main.demo);
		assertEquals("Living Room", text(R.id.device));
	}

	@Test
	public void aDisappearedDeviceIsReplacedThenTheViewIsHidden() throws Exception {
		startWithDevice();
		// When the selected device disappears the remaining one is selected; when none is left the
		// views hide and the progress shows.
		removeDevice("Living Room");
		idle(300);
		assertEquals("Studio", text(R.id.device));
		assertEquals(1, main.deviceManager.getListTeldatra().size());
		removeDevice("Studio");
		idle(300);
		assertNull(main.deviceManager.getDeviceSelected());
		assertFalse(visible(R.id.device) || visible(R.id.volume));
		assertTrue(visible(R.id.progress));
	}

	@Test
	public void teldatraUnpacksItsPropertiesAndPackedState() throws Exception {
		startWithDevice();
		Teldatra living = main.deviceManager.getListTeldatra().get("00:1E:C0:00:00:01");
		Teldatra studio = main.deviceManager.getListTeldatra().get("00:1E:C0:00:00:02");
		// Living Room's word 0x8008009B gives level 0x9B = 155, source (0x8008009B >> 18) & 0x1F =
		// 2, mute bit 17 clear and power bit 31 set.
		assertEquals(155, living.getVolume());
		assertEquals(2, living.getSourceIndex());
		assertFalse(living.getMute());
		assertTrue(living.isPoweredOn() && living.isEnableForStreaming() && living.supportsPowerSwitch());
		assertFalse(living.isEthernetEnable());
		assertFalse(studio.isEnableForStreaming() || studio.supportsPowerSwitch());
		assertEquals(6, studio.getSourceIndex());
		assertEquals(Color.WHITE, studio.getSourceColor());

		// dB colour 3, source colour 2, source 5, mute, volume 0x32, power off; Ethernet based
		editDevices("INT_DP2WIFI_PARAM0=0x8008009B", "INT_DP2WIFI_PARAM0=0x07160032");
		editDevices("INT_Device_UCS=0x3", "INT_Device_UCS=0x4");
		// This edit sets bit 23 of Studio's word, which turns its source colour from white to
		// gray.
		editDevices("INT_DP2WIFI_PARAM0=0x80180087", "INT_DP2WIFI_PARAM0=0x80980087");
		idle(300);
		// The new word 0x07160032 gives level 0x32 = 50, bit 17 set, source (0x160000 >> 18) &
		// 0x1F = 5, and bit 31 clear, so power is off and the off text shows.
		assertEquals(0x32, living.getVolume());
		assertTrue(living.getMute());
		assertEquals(5, living.getSourceIndex());
		assertEquals(0xFFE57412, living.getSourceColor());
		assertEquals(0xFFE45E28, living.getdBColor());
		assertFalse(living.isPoweredOn());
		assertTrue(living.isEthernetEnable());
		assertEquals(Color.GRAY, studio.getSourceColor());
		assertTrue(visible(R.id.textOff));
	}

	@Test
	public void updateVolumeShowsSignDigitsAndDotsAndClamps() throws Exception {
		startWithDevice();
		TeldatraView view = main.mView;
		int[] dots = view.dots;
		// DEVICE sets the level outright: 200 reads (200 - 195) / 2 = +2.5, and nothing is written
		// back, so param0 keeps 155.
		view.updateVolume(200, UIupdater.DEVICE, 0xFF123456);
		assertEquals("+02.5", volumeText());
		assertEquals(0xFF123456, ((TextView) main.findViewById(R.id.db)).getCurrentTextColor());
		// 200 = 12 × 16 + 8, so dot 13 gets alpha 8 × 255 / 15 = 136, the dots below it are opaque
		// and dot 16 is fully transparent.
		assertEquals(dots[3 + 12 * 4] | (136 << 24), ((TextView) main.findViewById(R.id.dot13)).getCurrentTextColor());
		assertEquals(0xFF000000 | dots[3], ((TextView) main.findViewById(R.id.dot1)).getCurrentTextColor());
		assertEquals(dots[3 + 15 * 4], ((TextView) main.findViewById(R.id.dot16)).getCurrentTextColor());
		assertEquals(155, param0() & 0xFFFF);
		view.updateVolume(195, UIupdater.DEVICE, 0);
		assertEquals(" 00.0", volumeText());

		// VOL_KEY adds to the shown level and clamps to 0..255: 195 + 100 goes to 255, +30.0; then
		// 255 - 300 goes to 0, -97.5; each result is written to param0.
		view.updateVolume(100, UIupdater.VOL_KEY, 0);
		assertEquals("+30.0", volumeText());
		assertEquals(255, param0() & 0xFFFF);
		view.updateVolume(-300, UIupdater.VOL_KEY, 0);
		assertEquals("-97.5", volumeText());
		assertEquals(dots[3], ((TextView) main.findViewById(R.id.dot1)).getCurrentTextColor());
		assertEquals(0, param0() & 0xFFFF);

		// knob positions count in steps of 4; only the change of step moves the level
		view.updateVolume(10, UIupdater.CIRCLE_VIEW, 0);
		// Counting from step 0, positions 10 and 17 fall in steps 2 and 4, raising level 0 by 4 to
		// -95.5; 14 is step 3, one level back to -96.0; -100 is step -25 and clamps to level 0.
		view.updateVolume(17, UIupdater.CIRCLE_VIEW, 0);
		assertEquals("-95.5", volumeText());
		view.updateVolume(14, UIupdater.CIRCLE_VIEW, 0);
		assertEquals("-96.0", volumeText());
		view.updateVolume(-100, UIupdater.CIRCLE_VIEW, 0);
		assertEquals("-97.5", volumeText());
		assertEquals(0, param0() & 0xFFFF);
	}
}
