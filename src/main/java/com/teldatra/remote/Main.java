/*
 * Runs the remote's main screen. On creation it takes Wi-Fi multicast, Wi-Fi and partial wake
 * locks, builds an info dialog and two demo dialogs, creates a DeviceManager and a TeldatraView,
 * and hands the view every widget of the layout. When the view reports streamer compatibility it
 * also registers a media button receiver and a RemoteControlClient. Context menus on the device
 * and source views let the user pick a device, source, streaming or power. Each choice goes to the
 * device manager, or in demo mode to the view with fixed names. Playback is tracked by the playing
 * and hasFocus fields, which are shared by the play/pause handler, setPlaying and the audio focus
 * callback.
 */
package com.teldatra.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teldatra.debug.Debug;
import com.teldatra.medialibrary.MediaLibrary;
import com.teldatra.medialibrary.Track;
import com.teldatra.remotecontrol.Device;
import com.teldatra.remotecontrol.Teldatra;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The activity implements the audio focus listener so that onAudioFocusChange can pause streaming
 * when another app takes focus for good.
 */
@SuppressLint("NewApi") 
public class Main extends Activity implements AudioManager.OnAudioFocusChangeListener {

	/**
	 * Stays 0 until onCreate stores the int hash of the device's Android ID.
	 */
	public static int ANDROID_ID = 0;

	/**
	 * Static, so it outlives one activity instance; onCreate resets it to false and demoListener
	 * toggles it.
	 */
	public static boolean demo;
	/**
	 * Reused for three dialogs; onCreate replaces it with a fresh builder before each one.
	 */
	private AlertDialog.Builder alertDialogBuilder;
	/**
	 * Shown from MyGestureListener after three quick double taps, one or the other depending on
	 * demo.
	 */
	private AlertDialog demoStart, demoStop;

	private GestureDetector mDetector;
	TeldatraView mView = null;
	DeviceManager deviceManager = null;

	/**
	 * Context menu group ids; onContextItemSelected dispatches on the group and never on the item
	 * id alone.
	 */
	private final int DEVICE_GROUP = 0, SOURCE_GROUP = 1, STREAMER_GROUP = 2, POWER_GROUP = 3;

	private AlertDialog info;
	/**
	 * The multicast and Wi-Fi locks are held from onCreate to onDestroy, while the wake lock is
	 * released in onPause and taken again in onResume.
	 */
	private PowerManager.WakeLock wakeLock;
	private WifiManager.MulticastLock multicastLock;
	private WifiManager.WifiLock wifiLock;
	private AudioManager myAudioManager;
	/**
	 * Like myAudioManager and myEventReceiver, this is only created when the view is streamer
	 * compatible.
	 */
	private RemoteControlClient rcClient;
	private ComponentName myEventReceiver;

	/**
	 * True only after requestAudioFocus was granted; a permanent focus loss clears it.
	 */
	private boolean hasFocus;
	/**
	 * The activity's own view of whether streaming plays; the play/pause handler flips it through
	 * setPlaying.
	 */
	boolean playing;

	static {
		// Loads the native library named JNI once, when the class is loaded and before any
		// instance method runs.
		System.loadLibrary("JNI");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Android ID is parsed as a base-16 number; a string with non-hex characters would
		// make BigInteger throw NumberFormatException.
		String ANDROID_ID_Str = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); 
		ANDROID_ID = new BigInteger(ANDROID_ID_Str, 16).hashCode();
		setContentView(R.layout.main);

		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		multicastLock = wm.createMulticastLock("multicast");
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Wifi");
		// Wi-Fi normally filters multicast packets, so the multicast lock is needed to receive
		// them.
		multicastLock.acquire();
		wifiLock.acquire();

		PowerManager PM = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = PM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myWakeLock");
		// A partial wake lock keeps the CPU running while the screen is off.
		wakeLock.acquire();

		mDetector = new GestureDetector(this, new MyGestureListener());
		alertDialogBuilder = new AlertDialog.Builder(this);

		LayoutInflater li = getLayoutInflater();
		View dialoglayout = li.inflate(R.layout.info, (ViewGroup) getCurrentFocus());
		TextView license = (TextView) dialoglayout.findViewById(R.id.license);
		// Each license file is read whole into a buffer sized by available(); the text becomes the
		// first license, the third-party heading, the library name and the second license.
		try {
			InputStream iss = getAssets().open("Licenses/teldatra-LICENSE.txt");
			int size = iss.available();
			byte[] buffer = new byte[size];
			iss.read(buffer);
			String licenseString1 = new String(buffer);
			iss.close();
			iss = getAssets().open("Licenses/ela-LICENSE.txt");
			size = iss.available();
			buffer = new byte[size];
			iss.read(buffer);
			String licenseString2 = new String(buffer);
			license.setText(licenseString1 + "\n" + getString(R.string.thirdparty) + "\n\n" + getString(R.string.libela) + "\n" + licenseString2);
			iss.close();
		} catch (IOException ex) {}
		alertDialogBuilder.setView(dialoglayout);
		info = alertDialogBuilder.create();

		// A fresh builder keeps the demo dialog from inheriting the info layout set on the
		// previous one.
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Demo Mode");
		alertDialogBuilder.setMessage("Start the demo ?");
		alertDialogBuilder.setNegativeButton("No",demoListener);
		alertDialogBuilder.setPositiveButton("Yes",demoListener);
		// Not cancelable, so the dialog only closes through Yes or No.
		alertDialogBuilder.setCancelable(false);
		demoStart = alertDialogBuilder.create();

		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Demo Mode");
		alertDialogBuilder.setMessage("Stop the demo ?");
		alertDialogBuilder.setNegativeButton("No",demoListener);
		alertDialogBuilder.setPositiveButton("Yes",demoListener);
		alertDialogBuilder.setCancelable(false);
		demoStop = alertDialogBuilder.create();
		demo = false;

		// Mode 0 is MODE_PRIVATE for the "teldatraUser" preferences.
		deviceManager = new DeviceManager(getSharedPreferences("teldatraUser", 0), this);
		mView = new TeldatraView(deviceManager, this);

		// Lets the manager push device changes to the view.
		deviceManager.setUIupdater(mView);

		Intent dataFromSplash = this.getIntent();
		mView.setData(dataFromSplash);
		mView.setCompatibility();

		ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
		ImageView iv = (ImageView) findViewById(R.id.background);
		ImageView knobImage = (ImageView)findViewById(R.id.knob);
		ImageView rotKnobImage = (ImageView)findViewById(R.id.rotatingKnob);
		ImageView muteImage = (ImageView)findViewById(R.id.muteImage);
		CircleView circleView = (CircleView) findViewById(R.id.circle);
		TextView deviceNameText = (TextView) findViewById(R.id.device);
		TextView sourceNameText = (TextView) findViewById(R.id.source);
		TextView volumeText = (TextView) findViewById(R.id.db);
		LinearLayout volLayout = (LinearLayout) findViewById(R.id.volume);
		TextView[] volumeLabels = new TextView[]{
				(TextView) findViewById(R.id.volume0),
				(TextView) findViewById(R.id.volume1),
				(TextView) findViewById(R.id.volume2),
				(TextView) findViewById(R.id.volume3),
				(TextView) findViewById(R.id.volume4)
			};
		TextView[] dotsLayout = new TextView[]{
				(TextView) findViewById(R.id.dot1),
				(TextView) findViewById(R.id.dot2),
				(TextView) findViewById(R.id.dot3),
				(TextView) findViewById(R.id.dot4),
				(TextView) findViewById(R.id.dot5),
				(TextView) findViewById(R.id.dot6),
				(TextView) findViewById(R.id.dot7),
				(TextView) findViewById(R.id.dot8),
				(TextView) findViewById(R.id.dot9),
				(TextView) findViewById(R.id.dot10),
				(TextView) findViewById(R.id.dot11),
				(TextView) findViewById(R.id.dot12),
				(TextView) findViewById(R.id.dot13),
				(TextView) findViewById(R.id.dot14),
				(TextView) findViewById(R.id.dot15),
				(TextView) findViewById(R.id.dot16)
			};

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Interstate-LightCond.ttf");

		LinearLayout trackInfo = (LinearLayout) findViewById(R.id.trackinfo);
		ImageView playPauseButton = (ImageView) findViewById(R.id.pause);
		TextView trackNametextView = (TextView) findViewById(R.id.display_title);
		TextView albumNametextView = (TextView) findViewById(R.id.display_album);
		TextView artistNametextView = (TextView) findViewById(R.id.display_artist);

		LinearLayout seekSection = (LinearLayout) findViewById(R.id.seekSection);
		SeekBar seekBar = (SeekBar) findViewById(R.id.songprogress);
		TextView seekBarTextTimes = (TextView) findViewById(R.id.position);
		TextView seekBarTextMaxTime = (TextView) findViewById(R.id.finaltime);
		TextView textOff = (TextView) findViewById(R.id.textOff);

		// The view receives every widget reference here, so the setGUI, showDevice and
		// setListeners calls below run on a view that already holds them.
		mView.setWidgets(iv,knobImage,rotKnobImage,muteImage,circleView,deviceNameText,sourceNameText,volumeText,volLayout,volumeLabels,dotsLayout,progress,
				trackInfo,playPauseButton,trackNametextView,artistNametextView,albumNametextView,
				seekSection,seekBar, seekBarTextTimes, seekBarTextMaxTime, textOff);
		mView.setGUI(tf);
		mView.showDevice(false);
		mView.setListeners();


		// The media button receiver and lock-screen client exist only for streamer-compatible
		// setups; onDestroy unregisters them under the same test.
		if(mView.streamerCompatible) {
			myAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			myEventReceiver = new ComponentName(this, TrackControlReceiver.class.getName());
			// Media button broadcasts are aimed at TrackControlReceiver by its component name.
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			intent.setComponent(myEventReceiver);
			PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
			rcClient = new RemoteControlClient(mediaPendingIntent);
			// The lock screen is offered only play, pause, previous and next.
			rcClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
					RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
					RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
					RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
			myAudioManager.registerMediaButtonEventReceiver(myEventReceiver);
			myAudioManager.registerRemoteControlClient(rcClient);
			// Audio focus is not asked for here; setPlaying asks for it when playback starts.
			hasFocus = false;
		}

		playing = false;
	}

	/**
	 * Set in onStart and read by TrackControlReceiver, which casts it to Main; it is null before
	 * the first onStart.
	 */
	private static Context ctx;

	public static Context getStaticContext() {
		return ctx;
	}

	public void onStart() {
		super.onStart();
		ctx = this;
	}

	/**
	 * Shared by both demo dialogs. Only Yes acts: it turns demo on with a fixed device name, or
	 * turns it off and asks the manager to look for real devices again.
	 */
	private DialogInterface.OnClickListener demoListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				if(!demo) {
					demo = true;
					mView.showDevice(true);
					mView.updateDevice("My Demo D-Premier");
				} else {
					demo = false;
					mView.showDevice(false);
					deviceManager.checkIfAvailableTeldatra();
				}
			}
		}
	};

	/**
	 * Turns three double taps, each within 500 ms of the previous one, into the demo start or stop
	 * dialog, and a long press into the info dialog.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Cleared by mHandler when 500 ms pass without another double tap.
		 */
		int nbDbleTap = 0;

		private Handler mHandler = new Handler() {
			@Override
			public synchronized void handleMessage(Message msg) {
				nbDbleTap = 0;
			}
		};

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Example: double taps at 0, 300 and 600 ms give counts 1, 2 and 3, and the third
			// shows a dialog; a pause of over 500 ms resets the count to 0 first.
			nbDbleTap++;
			if(nbDbleTap>=3) {
				if(!demo)
					demoStart.show();
				else
					demoStop.show();
			}
			// Dropping the pending reset and posting a new one restarts the 500 ms window at each
			// double tap.
			mHandler.removeMessages(0);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(0),500);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e){
			// The dialog is shown before its window attributes are copied and changed.
			info.show();
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.copyFrom(info.getWindow().getAttributes());
			// The dialog is made square, with the side taken from the launching intent's
			// "newWidth" extra and defaulting to 200.
			layoutParams.width = getIntent().getIntExtra("newWidth", 200);
			layoutParams.height = layoutParams.width;
			info.getWindow().setAttributes(layoutParams);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		switch(v.getId()){
		case R.id.device:
			menu.setHeaderTitle(getResources().getString(R.string.selectDevice));
			if(!demo) {

				// Item ids are positions in the map's iteration order; onContextItemSelected walks
				// the same order to turn an id back into a device.
				LinkedHashMap<String, Teldatra> list = deviceManager.getListTeldatra();
				int i = 0;
				for (Teldatra dev : list.values()) {
					menu.add(DEVICE_GROUP, i, i, dev.getName());
					++i;
				}
			} else {
				// Both demo entries share id 0, since demo selection uses the title only.
				menu.add(DEVICE_GROUP, 0, 1, "My Demo D-Premier");
				menu.add(DEVICE_GROUP, 0, 1, "My 2nd D-Premier");
			}
			break; 
		case R.id.source:
			menu.setHeaderTitle(getResources().getString(R.string.selectSource));
			if(!demo) {
				switch (deviceManager.getDeviceSelected().getType()) {
					case Device.TELDATRA:
						Teldatra dev = (Teldatra) deviceManager.getDeviceSelected();
						int i = 0;
						// i counts every source, skipped ones included, so an item id is the
						// source's index on the device. Example: sources A, B (NotAvailable) and C
						// give ids 0 and 2.
						for(String name : dev.getSources()) {
							if (dev.getSourcesType()[i].longValue() != Teldatra.SourceType.NotAvailable.getValue() &&
								dev.getSourcesType()[i].longValue() != Teldatra.SourceType.Unknown.getValue() &&
								dev.getSourcesType()[i].longValue() != Teldatra.SourceType.Sine.getValue() &&
								dev.getSourcesType()[i].longValue() != Teldatra.SourceType.Noise.getValue()) {
								menu.add(SOURCE_GROUP, i, i, name);
							}
							i++;
						}
						if(mView.streamerCompatible && dev.isEnableForStreaming()){
							// Streaming and power use their own groups; ids 31 and 32 only fix
							// their order after the sources.
							menu.add(STREAMER_GROUP, 31, 31, getResources().getString(R.string.myMusic));
						}
						if(deviceManager.currentDeviceSupportsPowerSwitch()) {
							menu.add(POWER_GROUP, 32, 32, getResources().getString(R.string.turnOff));
						}
						break;

					default:
						break;
				}
			} else {
				// Demo mode lists fixed names, and selection later uses the title rather than the
				// id.
				menu.add(SOURCE_GROUP, 0, 0, "Optical 1");
				menu.add(SOURCE_GROUP, 1, 0, "Optical 2");
				menu.add(SOURCE_GROUP, 2, 0, "Line 1");
				menu.add(SOURCE_GROUP, 3, 0, "Phono");
				menu.add(SOURCE_GROUP, 4, 0, "AES/EBU");
				menu.add(SOURCE_GROUP, 5, 0, "Air");
				menu.add(STREAMER_GROUP, 16, 16, getResources().getString(R.string.myMusic));
				menu.add(POWER_GROUP, 17, 17, getResources().getString(R.string.turnOff));
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)  {
		switch(item.getGroupId()) {
		case DEVICE_GROUP:
			if (!demo) {
				// Steps the iterator until its position equals the item id; for example, id 2
				// yields the third device in the map.
				Iterator<Teldatra> it = deviceManager.getListTeldatra().values().iterator();
				Teldatra dev = it.next();
				int i = 0;
				while(item.getItemId()!=i) {
					++i;
					dev = it.next();
				}
				// The device display is hidden during the change and shown again afterwards.
				mView.showDevice(false);
				deviceManager.changeDevice(dev.getID());
				mView.showDevice(true);
			} else {
				mView.updateDevice(item.getTitle().toString());
			}
			return true;
		case SOURCE_GROUP:
			if(!demo) {
				deviceManager.changeSource(item.getItemId());
			} else {
				mView.changeSourceDemo(item.getTitle().toString());
			}
			return true;
		case STREAMER_GROUP:
			Intent i;
			if(!demo) {
				if(deviceManager.isStreamingPossible()) {
					i = new Intent(this.getApplicationContext(), MediaLibrary.class);
					// Request code 0 is the only one onActivityResult handles, so only this launch
					// starts streaming; the demo launch uses 1 and its result is ignored.
					startActivityForResult(i, 0);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.nostreaming), Toast.LENGTH_LONG).show();
				}
			} else {
				i = new Intent(this.getApplicationContext(), MediaLibrary.class);
				startActivityForResult(i, 1);
			}
			return true;
		case POWER_GROUP: deviceManager.switchPower(); return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Closes any open context menu, and for a non-zero id opens the menu of that view. The view is
	 * registered only for this one opening and unregistered straight after.
	 */
	public void showMenu(int id) {
		closeContextMenu();
		if(id!=0){
			View b = findViewById(id);
			registerForContextMenu(b);
			openContextMenu(b);
			unregisterForContextMenu(b);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector's result is ignored and the event still goes to the superclass.
		mDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	} 

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the wake lock while the activity is paused; onResume takes it again if it is
		// not held.
		if(wakeLock.isHeld()){
			wakeLock.release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!wakeLock.isHeld()){
			wakeLock.acquire();
		}		
	}

	@Override
	protected void onDestroy() {
		// Each lock is released only if held, so a lock that is not held is left alone.
		if(multicastLock.isHeld()){
			multicastLock.release();
		}
		if(wifiLock.isHeld()){
			wifiLock.release();
		}
		deviceManager.stopManager();
		if(mView.streamerCompatible) {
			myAudioManager.unregisterMediaButtonEventReceiver(myEventReceiver);
			myAudioManager.unregisterRemoteControlClient(rcClient);
			myAudioManager.abandonAudioFocus(this);
		}
		super.onDestroy();
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// The device is switched to the streaming input before any track is sent.
				checkSource();
				// The "tracks" extra arrives as Object[]; Arrays.copyOf with Track[].class builds
				// a typed array and throws ArrayStoreException if an element is not a Track.
				Object[] mySongs = (Object[]) data.getSerializableExtra("tracks");
				Track[] tracks = Arrays.copyOf(mySongs, mySongs.length, Track[].class);
				deviceManager.startStreaming(tracks, 0);
			}
		}
	}

	public void nextSong(View v) {
		// Skips and plays only while the manager says streaming is possible, and otherwise shows a
		// toast; previousSong does the same with a short toast.
		if(deviceManager.isStreamingPossible()) {
			deviceManager.nextSong();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.nostreaming), Toast.LENGTH_LONG).show();
		}
	}

	public void previousSong(View v) {
		if(deviceManager.isStreamingPossible()) {
			deviceManager.previousSong();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.nostreaming), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A play/pause toggle, not the lifecycle onPause, since it takes a View. When resuming it
	 * first checks streaming and the input; if streaming is impossible it shows a toast and
	 * returns without telling the manager.
	 */
	public void onPause(View v) {
		if(playing){
			mView.pause(true);
			setPlaying(false);
		} else {
			if(deviceManager.isStreamingPossible()) {
				checkSource();
				mView.pause(false);
				setPlaying(true);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.nostreaming), Toast.LENGTH_LONG).show();
				return;
			}
		}
		// playing now holds the new state, so pause(!playing) passes false when resuming and true
		// when pausing.
		deviceManager.pause(!playing);
	}

	/**
	 * Focus is requested only if not already held; if it is denied, hasFocus stays false but the
	 * state is still set to playing.
	 */
	public void setPlaying(boolean val){
		playing = val;
		if(playing){
			if(!hasFocus) {
				int res = myAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					hasFocus = true;
				}
			}
			rcClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		} else {
			// The paused state is reported only while focus is held.
			if(hasFocus) {
				rcClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			}
		}
	}

	/**
	 * This selects the Air input, or the Ethernet input when Ethernet is enabled. Nothing changes
	 * if the device is already on that input, and devices of another type are left alone.
	 */
	private void checkSource() {
		switch (deviceManager.getDeviceSelected().getType()) {
			case Device.TELDATRA:
				Teldatra teldatra = (Teldatra) deviceManager.getDeviceSelected();
				int index = teldatra.getSourceIndex();
				// Example: with Ethernet disabled and the device on the Ethernet input, index
				// differs from airIndex, so the source changes to Air.
				if (index != Teldatra.airIndex && !teldatra.isEthernetEnable()){
					deviceManager.changeSource(Teldatra.airIndex);
				} else if (index != Teldatra.ethernetIndex && teldatra.isEthernetEnable()) {
					deviceManager.changeSource(Teldatra.ethernetIndex);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		// Returning true for the volume and mute keys consumes them, so they drive the remote
		// device instead of the phone's own volume.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				deviceManager.mute();
				return true;

			case KeyEvent.KEYCODE_VOLUME_UP :
				// One step up or down, tagged VOL_KEY so the view can tell key presses from other
				// volume input.
				mView.updateVolume(+1,UIupdater.VOL_KEY,0);
				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN :
				mView.updateVolume(-1,UIupdater.VOL_KEY,0);
				return true;

			default :
				return super.onKeyDown(keyCode, ev);
		}
	}

	/**
	 * Created by the system for each broadcast, so it reaches the activity only through the static
	 * context.
	 */
	public static class TrackControlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			switch(event.getKeyCode()) {
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					// Acting only on ACTION_UP makes each press trigger once, since the key down
					// is ignored.
					if(event.getAction() == KeyEvent.ACTION_UP)
						((Main)getStaticContext()).onPause(null);
				break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					if(event.getAction() == KeyEvent.ACTION_UP)
						((Main)getStaticContext()).nextSong(null);
				break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					if(event.getAction() == KeyEvent.ACTION_UP)
						((Main)getStaticContext()).previousSong(null);
				break;
				default:
					// Other media keys are only logged.
					Debug.LOG_INFO("Event "+event.getKeyCode());
				break;
			}
		}
	}

	public void setRemoteControlMetadata(Track track) {
		// editMetadata(true) starts from empty metadata, so values of the previous track do not
		// carry over.
		RemoteControlClient.MetadataEditor metadata = rcClient.editMetadata(true);
		metadata.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, track.getArtist());
		metadata.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.getTitle());
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(track.getAlbumArt());
		} catch(Exception ex) {
			Debug.LOG_ERROR(ex.toString());
			// A decode error falls back to the placeholder artwork, the same as a null result.
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noalbumart);
		}
		// decodeFile answers null, without throwing, for a missing or unreadable picture.
		if(bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noalbumart);
		}
		metadata.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
		metadata.apply();

	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			// Only a permanent focus loss pauses playback, and only while it plays; the focus must
			// then be asked for again. Transient losses are ignored.
			case AudioManager.AUDIOFOCUS_LOSS: if(playing) onPause(null); hasFocus = false; break;
		}
	}
}
