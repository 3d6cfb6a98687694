/*
 * Keeps a map of discovered devices keyed by MAC address and chooses one as the selected device.
 * It mirrors that device's volume, mute, source, name and power into the UIupdater, and stores its
 * ID in preferences so it can be chosen again on the next start. User commands go to the selected
 * device and suppress device-driven UI refreshes for three seconds, after which the current state
 * is pushed again. A LegacyStreamer thread plays tracks to the device: isStreamingPossible creates
 * it, the playback methods start it, and it is then driven through the handler it returns in a
 * RECEIVE_HANDLER message. The native Manager and the streamer both report back through mHandler,
 * whose handler class runs all timeouts and playback events.
 */
package com.teldatra.remote;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.teldatra.debug.Debug;
import com.teldatra.medialibrary.Track;
import com.teldatra.remotecontrol.ADMDevice;
import com.teldatra.remotecontrol.AudioControler;
import com.teldatra.remotecontrol.Client;
import com.teldatra.remotecontrol.Teldatra;
import com.teldatra.remotecontrol.Device;
import com.teldatra.remotecontrol.Manager;
import com.teldatra.remotecontrol.RemoteControl;
import com.teldatra.streamer.LegacyStreamer;

import java.util.LinkedHashMap;

/**
 * mHandler is built with the no-argument Handler constructor, so a DeviceManager must be created
 * on a thread with a Looper, and every message below is handled on that thread.
 */
public class DeviceManager {
	
	//==================Global=======================
	LinkedHashMap<String, Teldatra> listDevices = new LinkedHashMap<String, Teldatra>();
	
    /**
     * Saves the ID of each device connected to under the key lastSelected; lastDeviceSelected is
     * the value read once at construction, or null if none was saved.
     */
    SharedPreferences.Editor prefEditor;
    String                   lastDeviceSelected;
    
    /**
     * Becomes true when the start timeout fires or the saved device appears; from then on a new
     * device is only auto-selected while none is selected.
     */
    boolean           timeElapsed;
	/**
	 * False for TIMEOUT_UPDATE_MS after each user command, so device reports during that window do
	 * not overwrite the values the user just set.
	 */
	boolean           shouldUpdate;
	/**
	 * Last pause state requested; seekTo wraps the seek in PAUSE and PLAY only when this is false.
	 */
	boolean           onPause;
	boolean           streaming;
	/**
	 * True once isStreamingPossible has accepted the current streamer; while set, that streamer is
	 * reused instead of replaced. Cleared by stopStreaming.
	 */
	boolean           streamingSession;
	/**
	 * trackIndex and lastPosition remember where playback was, so a restarted streamer can resume
	 * at that track and position.
	 */
	int               trackIndex;
	int               lastPosition;
	/**
	 * Next or previous requested before the streamer thread handed over its handler; consumed when
	 * RECEIVE_HANDLER arrives.
	 */
	boolean           startForNext;
	boolean           startForPrevious;
	/**
	 * True between seekStart and seekTo, so POSITION reports do not move the shown position while
	 * the user drags.
	 */
	boolean           ignorePosition;
	
	Device deviceSelected = null;
	UIupdater     mUIupdater;
	
	Manager       AndroidManager;
	Client        clientAndroid;
	Main          mMenu;
	//===============================================
	
	//================Streaming======================
	LegacyStreamer streamer;
	/**
	 * Playlist from the last startStreaming call, kept to feed a streamer that starts or restarts
	 * later.
	 */
	Track[]        tmpTracks;
	//===============================================
	
	//=================Message=======================
	public static final int RECEIVE_HANDLER = 6;
	/**
	 * The what codes dispatched by DeviceManagerHandler; both the Manager and each LegacyStreamer
	 * are given mHandler to post them.
	 */
	public static final int END_OF_PLAYLIST = 5;
	public static final int LOST_FEEDBACK   = 7;
	public static final int NEW_TRACK       = 3;
	public static final int POSITION        = 4;
	public static final int TIMEOUT_START   = 0;
	public static final int TIMEOUT_ELA     = 1;
	public static final int TIMEOUT_UPDATE  = 2;
	//===============================================
	
	//================Message timer===============
	public static final long TIMEOUT_UPDATE_MS = 3000;
	
	//==================Handler======================
	Handler      mHandler       = new DeviceManagerHandler();
	
	/**
	 * Reads the saved device ID, registers the client with the native manager before starting it,
	 * then schedules the two start-up timeouts.
	 */
	public DeviceManager(final SharedPreferences prefs, final Main activity) {
		this.prefEditor    = prefs.edit();
		lastDeviceSelected = prefs.getString("lastSelected", null);
		mMenu              = activity;
		timeElapsed        = false;
		shouldUpdate       = true;
		onPause            = false;
		streaming          = false;
		streamingSession   = false;
		startForNext       = false;
		startForPrevious   = false;
		ignorePosition     = false;
		
        clientAndroid = new Client(this);
        AndroidManager = new Manager(mHandler);
        AndroidManager.nativeRegisterClient(clientAndroid);
        AndroidManager.nativeStart();
        // After 2 s the start timeout gives up waiting for the last saved device and takes
        // whichever device is listed first, if none is selected by then; a matching device that
        // appears earlier cancels it.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMEOUT_START, this), 2000);
        // Fires once after 100 ms to call setTimeout on the manager; the handler does not post it
        // again.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMEOUT_ELA, AndroidManager), 100);
	}
	
	/****************************************************************************/
	/********************************UIupdater		 ****************************/
	/****************************************************************************/
	
	public void setUIupdater(UIupdater uiUpdate) {
		this.mUIupdater = uiUpdate;
	}
	
	/****************************************************************************/
	/********************************Handle device	 ****************************/
	/****************************************************************************/
	
	public void changeVolume(final float volume) {
		// The refresh pause starts even when no device is selected.
		setUdpateTimeout(TIMEOUT_UPDATE_MS);
		if (deviceSelected != null) {
			deviceSelected.sendCommand(volume, AudioControler.TYPE_FLOAT, RemoteControl.FloatVolume);
		}
	}
	
	/**
	 * Toggles power from the last reported state of a Teldatra and ignores other device types.
	 * Neither the UI nor the refresh pause is touched here, so the next device report shows the
	 * result.
	 */
	public void switchPower() {
		if (deviceSelected != null) {
			switch (deviceSelected.getType()) {
				case Device.TELDATRA:
					Teldatra dev = (Teldatra) deviceSelected;
					dev.sendCommand(!dev.isPoweredOn(), AudioControler.TYPE_BOOLEAN, RemoteControl.BooleanPower);
					break;
				default:
					break;
			}
		}
	}
	
	public void mute() {
		setUdpateTimeout(TIMEOUT_UPDATE_MS);
		if (deviceSelected != null) {
			// For a device type other than Teldatra, isMute stays false, so the command always
			// unmutes. The UI is set at once rather than waiting for the device report.
			boolean isMute = false;
			switch (deviceSelected.getType()) {
				case Device.TELDATRA:
					Teldatra teldatra = (Teldatra) deviceSelected;
					isMute = !teldatra.getMute();
					break;
				default:
					break;
			}
			deviceSelected.sendCommand(isMute, AudioControler.TYPE_BOOLEAN, RemoteControl.BooleanMute);
			mUIupdater.mute(isMute);
		}
		
	}
	
	/**
	 * Needs a selected device. The source command and refresh pause are sent only when the index
	 * differs from the reported one, but the UI is always updated, with -1 passed as the colour.
	 */
	public void changeSource(final int sourceChanged) {
		switch (deviceSelected.getType()) {
			case Device.TELDATRA:
				Teldatra teldatra = (Teldatra) deviceSelected;
				if (teldatra.getSourceIndex() != sourceChanged) {
					setUdpateTimeout(TIMEOUT_UPDATE_MS);
					teldatra.sendCommand(sourceChanged, AudioControler.TYPE_INT, RemoteControl.IntegerSource);
				}
				break;
			default:
				break;
		}
		mUIupdater.updateSource(sourceChanged, -1);
	}
	
	/**
	 * For the device currently being streamed to, the existing object receives the new native
	 * instance. Any other device is listed only if it is up to date; otherwise the UI is told it
	 * needs an update.
	 */
	public void onDeviceAppeared(final ADMDevice deviceAppeared) {
		String deviceID = (String) deviceAppeared.getProperty(Teldatra.PropertyStringMacAddress);
		
		if (streamer != null && streamer.isAlive() && deviceSelected.getID().equals(deviceID)) {
			// keep the streamed device and swap in its new native instance
			deviceSelected.signalDeviceAppeared();
			// The old native device is released before the new one is attached.
			deviceSelected.getADMDevice().release();
			deviceSelected.newInstance(deviceAppeared);
		} else {
			Teldatra newTeldatra = new Teldatra(deviceID, deviceAppeared);
			if (newTeldatra.isUpToDate()) {
				newTeldatra.setProperties();
				listDevices.put(newTeldatra.getMacAddress(), newTeldatra);
				
				// Auto-selects when not in demo mode and either the saved device shows up before
				// the start timeout, or the timeout has passed with nothing selected. For example,
				// if the saved ID arrives at 1 s it is chosen and the timeout is cancelled, while
				// a different device arriving at 1 s is only listed.
				if (!Main.demo && ((!timeElapsed && newTeldatra.getID().equals(lastDeviceSelected)) || (timeElapsed && deviceSelected == null))) {
					if (!timeElapsed) {
						timeElapsed = true;
					}
					mHandler.removeMessages(TIMEOUT_START);
					deviceSelected = newTeldatra;
					connectToDevice(deviceSelected);
	            }
			} else {
				mUIupdater.deviceNeedUpdate();
			}
		
		}
	}
	
	/**
	 * Finds the device by MAC address and refreshes its properties for the given feature. The UI
	 * is refreshed only for the selected device, outside the refresh pause and outside demo mode.
	 */
	public void onDeviceUpdated(final ADMDevice deviceUpdated, String feature) {
		String deviceID = (String) deviceUpdated.getProperty(Teldatra.PropertyStringMacAddress);
		Teldatra devToUpdate = listDevices.get(deviceID);
		
		if (devToUpdate != null) {
			devToUpdate.updateProperties(feature);
			
			// test if this Teldatra is currently selected
			if (deviceSelected != null && devToUpdate.getID() == deviceSelected.getID() && shouldUpdate && !Main.demo) {
				// Defaults shown for a selected device that is not a Teldatra.
				int vol = 100;
				int dBColor = -1;
				boolean mute = false;
				int input = 0;
				int inputColor = -1;
				String deviceName = "My D-Premier";
				boolean power = false;
				
				switch (deviceSelected.getType()) {
					case Device.TELDATRA:
						Teldatra teldatra = (Teldatra) deviceSelected;
						vol = teldatra.getVolume();
						dBColor = teldatra.getdBColor();
						mute = teldatra.getMute();
						input = teldatra.getSourceIndex();
						inputColor = teldatra.getSourceColor();
						deviceName = teldatra.getName();
						power = teldatra.isPoweredOn();
						break;
					default:
						break;
				}
				mUIupdater.updateVolume(vol, UIupdater.DEVICE, dBColor);
				mUIupdater.mute(mute);
				mUIupdater.updateSource(input, inputColor);
				mUIupdater.updateDevice(deviceName);
				mUIupdater.updatePower(power);
				// A device reported as off ends any stream to it.
				if (!power && streamer != null && streamer.isAlive()) {
					stopStreaming();
				}
			}
		}
	}
	
	/**
	 * Otherwise, a listed device is removed and released. If it was selected, the earliest-added
	 * remaining device takes over and any stream is stopped; with none left, the menu goes to 0
	 * and the device view is hidden.
	 */
	public void onDeviceDisappeared(final ADMDevice deviceDisappeared) {
		String id = (String) deviceDisappeared.getProperty(Teldatra.PropertyStringMacAddress);
		if (streamer != null && streamer.isAlive() && deviceSelected.getID().equals(id)) {
			// keep the streamed device, only flag it as gone
			deviceSelected.signalDeviceDisappeared();
		} else {
			Teldatra device = listDevices.get(id);
			if (device != null) {
				
				listDevices.remove(device.getID());
				
				if (device.equals(deviceSelected)) {
					if (listDevices.size() >= 1) {
						deviceSelected = listDevices.values().iterator().next();
						connectToDevice(deviceSelected);
					} else {
						mMenu.showMenu(0);
						mUIupdater.showDevice(false);
						deviceSelected = null;
					}
					stopStreaming();
				}
				device.release();
			}
		}
	}
	
	/**
	 * Any running stream is stopped and shown as paused before switching, since the streamer was
	 * built for the old device. Always returns true.
	 */
	public boolean changeDevice(final String id) {
		
		if (streamer != null && streamer.isAlive()) {
			stopStreaming();
			mUIupdater.pause(true);
			mMenu.setPlaying(false);
		}
		
		connectToDevice(listDevices.get(id));
		
		return true;
	}
	
	public LinkedHashMap<String, Teldatra> getListTeldatra() {
		return listDevices;
	}
	
	public Device getDeviceSelected() {
		return deviceSelected;
	}
	
	/**
	 * Selects the earliest-added listed device, if any; the start timeout relies on this.
	 */
	public void checkIfAvailableTeldatra() {
		if (listDevices.values().iterator().hasNext()) {
			connectToDevice(listDevices.values().iterator().next());
		}
	}
	
	/**
	 * Makes the device current, pushes its state to the UI, saves its ID and shows the device
	 * view. It does not touch timeElapsed or the start timeout.
	 */
	private void connectToDevice(final Device device) {
		int vol = 100;
		int dBColor = -1;
		boolean mute = false;
		int input = 0;
		int inputColor = -1;
		boolean power = true;
		String deviceName = "My D-Premier";
		
		deviceSelected = device;
		// Only a Teldatra is read; other types show the defaults above.
		switch (deviceSelected.getType()) {
			case Device.TELDATRA:
				Teldatra teldatra = (Teldatra) deviceSelected;
				vol = teldatra.getVolume();
				dBColor = teldatra.getdBColor();
				mute = teldatra.getMute();
				input = teldatra.getSourceIndex();
				inputColor = teldatra.getSourceColor();
				power = teldatra.isPoweredOn();
				deviceName = teldatra.getName();
				break;
			default:
				break;
		}
		mUIupdater.updateVolume(vol, UIupdater.DEVICE, dBColor);
		mUIupdater.mute(mute);
		mUIupdater.updateSource(input, inputColor);
		mUIupdater.updateDevice(deviceName);
		mUIupdater.updatePower(power);
		
		prefEditor.putString("lastSelected", deviceSelected.getID());
		// commit writes synchronously, so the saved ID is stored before the method returns.
		prefEditor.commit();
		
		mUIupdater.showDevice(true);
	}
	
	/**
	 * Replays the selected device's state through onDeviceUpdated with a null feature; it still
	 * has no effect during the refresh pause.
	 */
	public void forceUpdate() {
		if (deviceSelected != null) {
			onDeviceUpdated(deviceSelected.getADMDevice(), null);
		}
	}
	
	/****************************************************************************/
	/********************************Handle message******************************/
	/****************************************************************************/
	
	private void setUdpateTimeout(final long timeOut) {
		// Each call restarts the window. For example, commands at 0 s and 1 s leave one
		// TIMEOUT_UPDATE due at 4 s, so refreshing resumes 3 s after the last command.
		shouldUpdate = false;
		mHandler.removeMessages(TIMEOUT_UPDATE);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMEOUT_UPDATE, this), timeOut);
	}
	
	public void updateTimer() {
		AndroidManager.setTimeout();
	}
	
	/**
	 * Timeouts are removed first so none fires against a deleted manager. The stream is stopped
	 * and devices are released before the client is unregistered and the native manager deleted.
	 */
	public void stopManager() {
		mHandler.removeMessages(TIMEOUT_START);
		mHandler.removeMessages(TIMEOUT_ELA);
		mHandler.removeMessages(TIMEOUT_UPDATE);
		if (streamer != null && streamer.isAlive()) {
			stopStreaming();
		}
		for (Teldatra teldatraInList : listDevices.values()) {
			teldatraInList.release();
		}
		AndroidManager.nativeUnregisterClient(clientAndroid);
		clientAndroid.releaseClient();
		AndroidManager.nativeDeleteManager();
	}
	
	/**
	 * Needs a streamer from isStreamingPossible. If its thread is not running, it is started and
	 * the tracks are kept; they are sent once RECEIVE_HANDLER arrives, which calls back here with
	 * the thread alive.
	 */
	public void startStreaming(final Track[] aTracks, final int position) {
		tmpTracks = aTracks;
		trackIndex = position;
		if (!streamer.isAlive()) {
			streaming = true;
			lastPosition = 0;
			mUIupdater.setTrackPosition(lastPosition);
			streamer.start();
		} else {
			// A live streamer gets the new list with the start index in arg1 and position 0 in
			// arg2.
			streamerHandler.obtainMessage(LegacyStreamer.SET_TRACKS, position, 0, aTracks).sendToTarget();
		}
	}
	
	/**
	 * Set from RECEIVE_HANDLER once the streamer thread has started; every command for the
	 * streamer is posted to it.
	 */
	Handler streamerHandler;
	
	/**
	 * Before the thread runs, the request is stored and applied when its handler arrives;
	 * previousSong works the same way toward the previous track.
	 */
	public void nextSong() {
		if (streamer.isAlive()) {
			streamerHandler.sendEmptyMessage(LegacyStreamer.NEXT);
		} else {
			startForNext = true;
			streamer.start();
			streaming = true;
		}
	}
	
	public void previousSong() {
		if (streamer.isAlive()) {
			streamerHandler.sendEmptyMessage(LegacyStreamer.PREVIOUS);
		} else {
			startForPrevious = true;
			streamer.start();
			streaming = true;
		}
	}
	
	public void seekStart() {
		ignorePosition = true;
	}
	
	/**
	 * While playing, the streamer is paused, seeked and resumed in that order; while paused, only
	 * the seek is sent. The position goes in obj as a boxed Integer.
	 */
	public void seekTo(final int newPos) {
		if (!onPause) {
			streamerHandler.sendEmptyMessage(LegacyStreamer.PAUSE);
			streamerHandler.obtainMessage(LegacyStreamer.SEEK, newPos).sendToTarget();
			streamerHandler.sendEmptyMessage(LegacyStreamer.PLAY);
		} else {
			streamerHandler.obtainMessage(LegacyStreamer.SEEK, newPos).sendToTarget();
		}
		ignorePosition = false;
	}
	
	/**
	 * If a streamer exists but has not started, any call, pause included, starts it on the stored
	 * playlist and index; otherwise PAUSE or PLAY is sent.
	 */
	public void pause(final boolean pause) {
		onPause = pause;
		if (streamer != null && !streamer.isAlive()) {
			startStreaming(tmpTracks, trackIndex);
		} else {
			if (pause) {
				streamerHandler.sendEmptyMessage(LegacyStreamer.PAUSE);
			} else {
				streamerHandler.sendEmptyMessage(LegacyStreamer.PLAY);
			}
			
		}
	}
	
	/**
	 * FULL_STOP is posted and join waits for the thread to end before release; an interrupted join
	 * is logged and the release still happens. Clearing the streamer and session means the next
	 * isStreamingPossible builds a new one.
	 */
	public void stopStreaming() {
		if (streamer != null && streamer.isAlive()) {
			streamerHandler.sendEmptyMessage(LegacyStreamer.FULL_STOP);
			try {
				streamer.join();
			} catch (InterruptedException e) {
				Debug.LOG_ERROR(e.toString());
			}
			streamer.release();
			streamingSession = false;
			streaming = false;
			streamer = null;
		}
	}
	
	/**
	 * Needs a selected device. Streaming is possible when the device reports stream ID 0, or when
	 * its owner ID equals the streamer's. For example, stream ID 7 with owner 5 against a streamer
	 * owner of 9 fails; the session stays unset, so the next call builds a fresh streamer. Other
	 * device types return false.
	 */
	public boolean isStreamingPossible() {
		boolean property = false;
		switch (deviceSelected.getType()) {
			case Device.TELDATRA:
				Teldatra teldatra = (Teldatra) deviceSelected;
			
			
				long devMasterSlave = teldatra.getOwnerID();
				long devWifi = teldatra.getStreamID();
				if (!streamingSession) {
					streamer = new LegacyStreamer(teldatra, mHandler);
				}
				long stream = streamer.getOwnerID();
			
				property = (devWifi == 0 || (devMasterSlave == stream));
				if (property) {
					streamingSession = true;
				}
				break;
			default:
				break;
		}
		
		return property;
	}
	
	/**
	 * Needs a selected device; only a Teldatra can report power switch support.
	 */
	public boolean currentDeviceSupportsPowerSwitch() {
		boolean can = false;
		switch (deviceSelected.getType()) {
			case Device.TELDATRA:
				Teldatra teldatra = (Teldatra) deviceSelected;
				can = teldatra.supportsPowerSwitch();
				break;
			default:
				break;
		}
		return can;
	}
	
	public class DeviceManagerHandler extends Handler {
		@Override
		public synchronized void handleMessage(final Message msg) {
			
			switch (msg.what) {
				case TIMEOUT_START:
					timeElapsed = true;
					// A device the user chose before the timeout is kept.
					if (deviceSelected == null) {
						checkIfAvailableTeldatra();
					}
					break;
				case TIMEOUT_ELA:
					AndroidManager.setTimeout();
					break;
				case TIMEOUT_UPDATE:
					// Ends the refresh pause and immediately pushes the device's current state,
					// replacing any values the UI set ahead of the device.
					shouldUpdate = true;
					forceUpdate();
					break;
				case NEW_TRACK:
					// The track's own number becomes the index for later restarts; arg1 is the
					// starting position.
					trackIndex = ((Track) msg.obj).getTrackNumber();
					mUIupdater.setTrackPlayed((Track) msg.obj);
					mUIupdater.setTrackPosition(msg.arg1);
					break;
				case POSITION:
					if (!ignorePosition) {
						mUIupdater.setTrackPosition((Integer) msg.obj);
						// The last position is only recorded when it is shown, so it also stays
						// frozen during a seek.
						lastPosition = ((Integer) msg.obj).intValue();
					}
					break;
				case END_OF_PLAYLIST:
					// Resets the resume position so a replay starts at the beginning.
					lastPosition = 0;
					mUIupdater.replay();
					break;
				case RECEIVE_HANDLER:
					// Once the streamer's handler arrives, a streamer without tracks is fed the
					// playlist through startStreaming; otherwise any pending next or previous is
					// sent.
					streamerHandler = (Handler) msg.obj;
					if (!streamer.hasTracks()) {
						int pos = trackIndex;
						// A streamer with no tracks starts from the adjusted index. For example,
						// trackIndex 2 with a pending next starts at 3; next on the last track, or
						// previous on the first, starts it again.
						if (startForNext) {
							pos = Math.min(pos + 1, tmpTracks.length - 1);
							startForNext = false;
						} else if (startForPrevious) {
							pos = Math.max(pos - 1, 0);
							startForPrevious = false;
						}
						startStreaming(tmpTracks, pos);
					} else {
						if (startForNext) {
							startForNext = false;
							streamerHandler.sendEmptyMessage(LegacyStreamer.NEXT);
						} else if (startForPrevious) {
							startForPrevious = false;
							streamerHandler.sendEmptyMessage(LegacyStreamer.PREVIOUS);
						} else {
							// With nothing pending, the playlist is sent again with the remembered
							// track and position, so playback resumes where it was last reported.
							streamerHandler.obtainMessage(LegacyStreamer.SET_TRACKS, trackIndex, lastPosition, tmpTracks).sendToTarget();
						}
					}
					break;
				case LOST_FEEDBACK:
					// Lost feedback ends the stream, and the UI is switched to paused.
					stopStreaming();
					// A disappearance deferred while streaming is handled now that the streamer
					// has stopped.
					if (deviceSelected.hasDisappeared()) {
						onDeviceDisappeared(deviceSelected.getADMDevice());
					}
					mMenu.setPlaying(false);
					mUIupdater.pause(true);
					
					break;
				default:
					Debug.LOG_INFO("Message not handle by DeviceManager " + msg.what);
					break;
			}
			
		}
	}
}
