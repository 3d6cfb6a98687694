/*
 * Streams songs from the music library through Main to a device and checks the screen, the
 * device's properties and the bytes in PLAYED. Using AppTest helpers to start with a device, queue
 * songs, advance playback and add or remove devices, the tests cover the end of a playlist,
 * screen, headset, lock-screen and focus controls, a device leaving and returning, and the ways
 * streaming stops.
 */
package com.teldatra.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.teldatra.remotecontrol.Teldatra;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class StreamingTest extends AppTest {

	/**
	 * The resource the play/pause button's image came from tells whether it currently offers play
	 * or pause.
	 */
	int playPauseImage() {
		return shadowOf(((ImageView) main.findViewById(R.id.pause)).getDrawable()).getCreatedFromResId();
	}

	static long property(Teldatra device, String name) {
		return (Long) device.getADMDevice().getProperty(name);
	}

	static byte[] pcm(String song) throws Exception {
		byte[] wav = Files.readAllBytes(new File("stubs/music/" + song + ".wav").toPath());
		// Drops the first 44 bytes, the size of a canonical WAV header, leaving the raw samples to
		// compare with PLAYED.
		return Arrays.copyOfRange(wav, 44, wav.length);
	}

	@Test
	public void streamsTheChosenSongsToTheDevice() throws Exception {
		startWithDevice();
		stream("9 to 5", "Encore");
		assertEquals("Air", text(R.id.source));
		// Bits 18 to 22 of the first parameter carry the source; the five-bit mask allows values 0
		// to 31.
		assertEquals(Teldatra.airIndex, (param0() >> 18) & 0x1F);
		assertTrue(property(selected(), Teldatra.PropertyLongStreamID) != 0);
		assertEquals(Main.ANDROID_ID, property(selected(), Teldatra.PropertyLongOwnerID));
		assertEquals("9 to 5", text(R.id.display_title));
		assertEquals("Ann Arbor", text(R.id.display_artist));
		assertEquals("Blue Hours", text(R.id.display_album));
		assertEquals("0:01", text(R.id.finaltime));
		assertTrue(visible(R.id.trackinfo) && visible(R.id.seekSection));
		assertEquals(R.drawable.pause, playPauseImage());

		// sending goes on after a range the device recalls is sent again
		main.deviceManager.streamer.recalledFrames(0, 399);
		play(1100);
		assertEquals("0:01", text(R.id.position));
		// the second after the song's last one ends it, and the next song follows
		play(1000);
		assertEquals("Encore", text(R.id.display_title));
		byte[] song = pcm("Ann Arbor/Blue Hours/02 9 to 5");
		// The start of PLAYED must match the first song's samples byte for byte, so the resend
		// neither lost nor duplicated anything.
		assertArrayEquals(song, Arrays.copyOf(Files.readAllBytes(PLAYED.toPath()), song.length));

		// 2.2 s more runs past the second song too, so the playlist is over: position back to
		// 0:00, seeking disabled, play shown and the stream ID cleared to 0.
		play(2200);
		assertEquals("0:00", text(R.id.position));
		assertFalse(main.findViewById(R.id.songprogress).isEnabled());
		assertEquals(R.drawable.play, playPauseImage());
		assertEquals(0, property(selected(), Teldatra.PropertyLongStreamID));
	}

	/**
	 * Sends a down then an up media button broadcast to this app only, advancing 10 ms after each
	 * so Main handles them in order.
	 */
	void mediaKey(int code) {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(main.getPackageName())
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
			play(10);
		}
	}

	String lockScreenTitle() {
		// Reads Main's private rcClient and its mMetadata bundle by reflection; the title is keyed
		// by the decimal string of METADATA_KEY_TITLE.
		Bundle metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "rcClient"), "mMetadata");
		return metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE));
	}

	@Test
	public void screenAndHeadsetControlsLockScreenAndFocusLoss() throws Exception {
		startWithDevice();
		stream("Morning", "Tide", "Waves");
		play(500);
		assertEquals("Morning", lockScreenTitle());
		// The transport buttons share the pause button's parent; child 2 skips forward and child 0
		// back, as the titles below show.
		ViewGroup controls = (ViewGroup) main.findViewById(R.id.pause).getParent();
		controls.getChildAt(2).performClick();
		play(10);
		assertEquals("Tide", text(R.id.display_title));
		controls.getChildAt(0).performClick();
		play(10);
		assertEquals("Morning", text(R.id.display_title));
		// the time follows the thumb while it is dragged
		SeekBar seek = (SeekBar) main.findViewById(R.id.songprogress);
		// Replays a drag by hand: start, a user change to 1 s, stop; the time text must follow the
		// thumb before release.
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		seek.setProgress(1);
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1, true);
		assertEquals("0:01", text(R.id.position));
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		main.findViewById(R.id.pause).performClick();
		play(10);
		assertEquals(R.drawable.play, playPauseImage());
		main.findViewById(R.id.pause).performClick();
		play(500);
		assertEquals(R.drawable.pause, playPauseImage());

		// A headset play/pause must halt output: PLAYED stops growing for a second, then grows
		// again after resuming.
		mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(R.drawable.play, playPauseImage());
		long played = PLAYED.length();
		play(1000);
		assertEquals(played, PLAYED.length());
		mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(R.drawable.pause, playPauseImage());
		play(500);
		assertTrue(PLAYED.length() > played);

		mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Tide", text(R.id.display_title));
		assertEquals("Tide", lockScreenTitle());
		mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("Morning", text(R.id.display_title));

		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		// Answers the focus request Main made last with a permanent loss, which must pause
		// playback.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		play(10);
		assertEquals(R.drawable.play, playPauseImage());
		assertFalse(main.playing);
		// a loss while paused keeps it paused
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		play(10);
		assertFalse(main.playing);
	}

	@Test
	public void aStreamedDeviceThatComesBackTakesKeysAndTheStream() throws Exception {
		startWithDevice();
		stream("Tide", "Waves");
		play(500);
		removeDevice("Living Room");
		play(300);
		assertTrue(selected().hasDisappeared());
		restoreDevices();
		play(300);
		assertFalse(selected().hasDisappeared());
		// The volume level sits in the low 16 bits of the first parameter.
		long level = param0() & 0xFFFF;
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Two presses must reach the device that came back, showing keys go to it again.
		assertTrue((param0() & 0xFFFF) > level);
		play(3000);
		assertEquals("Waves", text(R.id.display_title));
		assertEquals(R.drawable.pause, playPauseImage());
	}

	@Test
	public void lostFeedbackPausesAndOffOrAnotherDeviceStops() throws Exception {
		startWithDevice();
		stream("Tide");
		play(1200);
		removeDevice("Living Room");
		play(300);
		// while streaming the device that left is only flagged
		assertTrue(selected().hasDisappeared());
		assertEquals("Living Room", text(R.id.device));
		// Without feedback for this long the stream pauses, the streamer is dropped and the device
		// shown moves to Studio.
		play(2500);
		assertEquals(R.drawable.play, playPauseImage());
		assertNull(main.deviceManager.streamer);
		assertEquals("Studio", text(R.id.device));

		restoreDevices();
		play(300);
		choose(R.id.device, "Living Room");
		stream("Tide");
		Teldatra living = selected();
		// Choosing another device while streaming stops the stream and clears the stream ID on the
		// old one.
		choose(R.id.device, "Studio");
		assertNull(main.deviceManager.streamer);
		assertEquals(R.drawable.play, playPauseImage());
		assertEquals(0, property(living, Teldatra.PropertyLongStreamID));
		// next on the last song, in a new streamer, plays that song again
		choose(R.id.device, "Living Room");
		long played = PLAYED.length();
		main.nextSong(null);
		handOver(main.deviceManager.streamerHandler);
		play(500);
		assertEquals("Tide", text(R.id.display_title));
		assertTrue(PLAYED.length() > played);
		// and is not carried over to the next playlist
		choose(R.id.device, "Living Room");
		stream("Tide", "Waves");
		assertEquals("Tide", text(R.id.display_title));
		choose(R.id.source, "Turn off");
		// the source change for streaming holds device updates back for 3 s
		play(3500);
		// Turning the source off, once the 3 s hold has passed, ends the stream and hides the
		// track info.
		assertNull(main.deviceManager.streamer);
		assertEquals(0, property(living, Teldatra.PropertyLongStreamID));
		assertFalse(visible(R.id.trackinfo));
	}
}
