package com.teldatra.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.teldatra.medialibrary.MediaLibrary;
import com.teldatra.medialibrary.Track;
import com.teldatra.remotecontrol.Teldatra;
import com.teldatra.stubs.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tests: the phone's part as the start does it, a fresh copy of the stand-in's
 * device file (ADM_DEVICES, set by the build), and Main started from SplashScreen's intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File DEVICES = new File(System.getenv("ADM_DEVICES"));
	static final File PLAYED = new File(System.getenv("ADM_PLAYED"));
	private static Intent mainIntent;
	ActivityController<Main> controller;
	Main main;
	MediaLibrary library;
	private Intent libraryIntent;

	@Before
	public void phone() throws Exception {
		restoreDevices();
		PLAYED.delete();
		Launch.phone();
		for (String cache : new String[] {"allAlbums", "allArtists", "allSongs"}) {
			ReflectionHelpers.setStaticField(MediaLibrary.class, cache, null);
		}
	}

	@After
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	Main startMain() throws Exception {
		if (mainIntent == null) {
			mainIntent = Launch.splash();
		}
		controller = Robolectric.buildActivity(Main.class, mainIntent).setup();
		main = controller.get();
		return main;
	}

	/** Starts Main and lets the 2 s start timeout pass, so the first listed device is selected. */
	Main startWithDevice() throws Exception {
		startMain();
		idle(2500);
		return main;
	}

	/** Opens My Music from the source menu and waits until the library has loaded. */
	MediaLibrary openLibrary() throws Exception {
		startLibrary();
		for (int i = 0; i < 500 && ReflectionHelpers.getStaticField(MediaLibrary.class, "allSongs") == null; i++) {
			Thread.sleep(10);
			idle(10);
		}
		return library;
	}

	/** Opens My Music from the source menu, without waiting for the library's loads. */
	void startLibrary() {
		choose(R.id.source, "My Music");
		libraryIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		library = Robolectric.buildActivity(MediaLibrary.class, libraryIntent).setup().get();
	}

	ListView list() {
		return (ListView) library.findViewById(R.id.scroll_library);
	}

	/** The title of a library row: a song's title, or the first field of an album or artist. */
	static String name(Object item) {
		return item instanceof Track ? ((Track) item).getTitle() : ((String[]) item)[0];
	}

	/** Clicks the row of the library's list whose item has that title. */
	void pick(String title) {
		idle(10);
		ListView rows = list();
		for (int i = 1; i < rows.getCount() - 1; i++) {
			if (name(rows.getItemAtPosition(i)).equals(title)) {
				rows.setSelection(i);
				idle(10);
				rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, i);
				idle(10);
				return;
			}
		}
		throw new AssertionError(title + " not listed");
	}

	/** Chooses songs in the library's songs tab, presses Done and hands the result to Main. */
	void stream(String... titles) throws Exception {
		openLibrary();
		library.findViewById(R.id.tab_songs).performClick();
		idle(10);
		for (String title : titles) {
			pick(title);
		}
		library.findViewById(R.id.done).performClick();
		Handler before = main.deviceManager.streamerHandler;
		shadowOf(main).receiveResult(libraryIntent, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
		handOver(before);
		play(20);
	}

	/** Waits until the streamer thread, which starts in real time, has handed its handler over. */
	void handOver(Handler before) throws Exception {
		for (int i = 0; i < 500 && main.deviceManager.streamerHandler == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the clock run, the streamer thread and the main thread handling what falls due. */
	void play(long ms) {
		for (long t = 0; t < ms; t += 10) {
			idle(10);
			Handler streamer = main.deviceManager.streamerHandler;
			if (streamer != null && streamer.getLooper().getThread().isAlive()) {
				shadowOf(streamer.getLooper()).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	String text(int id) {
		return Launch.text(main, id);
	}

	boolean visible(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	String volumeText() {
		return text(R.id.volume0) + text(R.id.volume1) + text(R.id.volume2) + text(R.id.volume3) + text(R.id.volume4);
	}

	Teldatra selected() {
		return (Teldatra) main.deviceManager.getDeviceSelected();
	}

	/** The selected device's packed state as the stand-in answers it. */
	long param0() {
		return (Long) selected().getADMDevice().getProperty(Teldatra.PropertyLongDP2WiFiParam0);
	}

	/** Opens the context menu of a view (device or source name) and picks the item with that title. */
	void choose(int id, String title) {
		ListView items = menu(id);
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(title)) {
				shadowOf(items).performItemClick(i);
				idle(10);
				return;
			}
		}
		throw new AssertionError(title + " not in the menu");
	}

	ListView menu(int id) {
		main.findViewById(id).performClick();
		idle(10);
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	static List<String> titles(ListView items) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(String.valueOf(items.getItemAtPosition(i)));
		}
		return titles;
	}

	/** Puts the stand-in's device file back as stubs/devices.txt gives it. */
	static void restoreDevices() throws Exception {
		Files.copy(new File("stubs/devices.txt").toPath(), DEVICES.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Takes the named device's block out of the stand-in's device file. */
	static void removeDevice(String name) throws Exception {
		String devices = new String(Files.readAllBytes(DEVICES.toPath()), "UTF-8");
		int start = devices.indexOf("STR_Device_Name=" + name);
		int end = devices.indexOf("STR_Device_Name=", start + 1);
		editDevices(devices.substring(start, end < 0 ? devices.length() : end), "");
	}

	/** Edits the stand-in's device file; it is read again at its next poll. */
	static void editDevices(String from, String to) throws Exception {
		String devices = new String(Files.readAllBytes(DEVICES.toPath()), "UTF-8");
		Files.write(DEVICES.toPath(), devices.replace(from, to).getBytes("UTF-8"));
	}
}
