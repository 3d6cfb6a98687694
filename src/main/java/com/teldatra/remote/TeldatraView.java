/*
 * Drives the remote-control screen. It keeps the widgets handed in by setWidgets, sizes and places
 * them from layout values carried in an Intent, and updates them as volume, source, power, mute
 * and track events arrive. The calls must run in order: setWidgets, then setData, then
 * setCompatibility (it reads newWidth/newHeight), then setGUI (it reads rotationCompatible), then
 * setListeners. Volume is held as an integer level from 0 to 255, shown as dB across digit labels
 * and a row of dots. Widget actions go to the DeviceManager unless Main.demo is set, in which case
 * the view changes itself.
 */
package com.teldatra.remote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teldatra.medialibrary.Track;
import com.teldatra.remotecontrol.Device;
import com.teldatra.remotecontrol.Teldatra;

public class TeldatraView implements UIupdater{
	
	/**
	 * Expected values of backgroundRes, which pick the background image resolution; any other
	 * value falls back to the MEDIUM image.
	 */
	public static final int SMALL = 0;
	public static final int MEDIUM = 1;
	public static final int HIGH = 2;
	
	/**
	 * Number of volume dots. The dots array holds four ints per dot (left margin, top margin, text
	 * size in px, color), so it needs at least 64 entries, and each dot covers 256/16 = 16 volume
	 * levels.
	 */
	public static final int NB_DOTS = 16;
	
	ImageView background = null;
	ImageView knob = null;
	ImageView rotKnob = null;
	ImageView mute = null;
	CircleView ring = null;
	
	TextView device = null;
	TextView source = null;
	TextView db = null;
	LinearLayout volLayout = null;
	TextView[] volumeLabels = null;
	TextView[] dotsLayout = null;
	ProgressBar progress = null;
	
	LinearLayout trackInfo = null;
	ImageView pause = null;
	
	TextView title = null;
	TextView album = null;
	TextView artist = null;
	LinearLayout seekSection = null;
	SeekBar seek = null;
	TextView position = null;
	TextView finalTime = null;
	TextView textOff = null;
	
	AlertDialog noDevice = null;
	AlertDialog.Builder alertDialogBuilder = null;
	
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that builds this
	 * view; it delivers the delayed COULD_NOT_START message.
	 */
	UIHandler handler; 
    private static final int COULD_NOT_START = 0;
	/**
	 * Delay in milliseconds between a power request from textOff and the failure toast, unless
	 * updatePower(true) removes the message first.
	 */
	private static final int TIMEOUT_POWER_ON = 15000;
	
	DeviceManager mDeviceManager;
	Main mMenu;
	
	int newWidth;
	int newHeight;
	int backgroundRes; 
	int volumePadding;
	
	/**
	 * Current volume level; the knob and key paths clamp it to 0..255. lastKnobValue keeps the raw
	 * knob value from the previous CIRCLE_VIEW update so the next update can compute a delta.
	 */
	int knobIntValue;
	float lastKnobValue;
	
	float outerRadius;
	float innerRadius;
	float centerX;
	float centerY;
	float screenHeight; 
	
	int volumeSize;
	int deviceSize;
	int dBSize;
	int sourceSize;
	int teldatraSize;
	int bottomMarginDb;
	int volumeUnitWidth;
	
	int[] dots;
	
	boolean streamerCompatible;
	boolean rotationCompatible;
	/**
	 * Set by setTrackPlayed; showDevice uses it to restore the track views, and it is cleared when
	 * the device is found off.
	 */
	boolean streamSession;
	
	public TeldatraView(DeviceManager deviceManager, Main menu) {
		mDeviceManager = deviceManager;
		mMenu = menu;
		handler = new UIHandler();
	}
	
	public class UIHandler extends Handler {
	    public synchronized void handleMessage(Message msg) {
	        switch (msg.what) {
	        case COULD_NOT_START:
	        	textOff.setVisibility(View.VISIBLE);
				progress.setVisibility(View.INVISIBLE);
				// The cast assumes the selected device is a Teldatra.
				Toast.makeText(mMenu, ((Teldatra) mDeviceManager.getDeviceSelected()).getName()+" "+mMenu.getResources().getString(R.string.failedPowerOn), Toast.LENGTH_LONG).show();
				break;
	        }
	    }
    }
	
	public void setWidgets(ImageView back, ImageView knob, ImageView rotKnob, ImageView mute, CircleView ring, TextView device, TextView source, TextView db, 
			LinearLayout volLayout, TextView[] volumeLabels, TextView[] dotsLayout, ProgressBar progress, LinearLayout trackInfo, ImageView pause, TextView title, TextView artist, 
			TextView album, LinearLayout seekSection, SeekBar seek, TextView position, TextView finalTime, TextView textOff) {
		background = back;
		this.knob = knob;
		this.rotKnob = rotKnob;
		this.mute = mute;
		this.ring = ring;
		this.device = device;
		this.source = source;
		this.db = db;
		this.volLayout = volLayout;
		this.volumeLabels = volumeLabels;
		this.dotsLayout = dotsLayout;
		this.progress = progress;
		
		this.trackInfo = trackInfo;
		this.artist = artist;
		this.title = title;
		this.album = album;
		this.pause = pause;
		this.seekSection = seekSection;
		this.seek = seek;
		this.position = position;
		this.finalTime = finalTime;
		this.textOff = textOff;
		
		// Built once and reused by the knob listener, so setWidgets must run before that listener
		// can fire; the Ok button has no listener and only dismisses.
		alertDialogBuilder = new AlertDialog.Builder(mMenu);
		alertDialogBuilder.setTitle(mMenu.getResources().getString(R.string.noDeviceFound));
		alertDialogBuilder.setMessage(mMenu.getResources().getString(R.string.noDevice));
		alertDialogBuilder.setPositiveButton("Ok", null);
		noDevice = alertDialogBuilder.create();
	}
	
	/**
	 * Missing extras fall back to zero, except volumeSize (40) and the three name sizes (25). dots
	 * has no fallback and must hold 4*NB_DOTS entries, because setGUI and updateVolume index it
	 * directly.
	 */
	public void setData(Intent data) {
		screenHeight = data.getIntExtra("screenHeight",0);
		centerX = data.getFloatExtra("centerX",0);
		centerY = data.getFloatExtra("centerY",0);
		newHeight = data.getIntExtra("newHeight",0);
		newWidth = data.getIntExtra("newWidth",0);
		backgroundRes = data.getIntExtra("backgroundRes",0);
		innerRadius = data.getFloatExtra("innerRadius",0);
		outerRadius = data.getFloatExtra("outerRadius",0);
		bottomMarginDb = data.getIntExtra("bottomMarginDb", 0);
		volumeSize = data.getIntExtra("volumeSize", 40);
		volumePadding = data.getIntExtra("volumePadding", 0);
		dBSize = data.getIntExtra("dBSize", 0);
		volumeUnitWidth = data.getIntExtra("volumeUnitWidth", 0);
		deviceSize = data.getIntExtra("deviceSize", 25);
		sourceSize = data.getIntExtra("sourceSize", 25);
		teldatraSize = data.getIntExtra("teldatraSize", 25);
		dots = data.getIntArrayExtra("dots");
	}
	
	/**
	 * Requires setWidgets and setData to have run. All text sizes are in pixels.
	 */
	public void setGUI(Typeface font) {
		switch(backgroundRes) {
			case SMALL:
				background.setImageResource(R.drawable.background480);
				break;
			case MEDIUM:
				background.setImageResource(R.drawable.background1280);
				break;
			case HIGH:
				background.setImageResource(R.drawable.background2560);
				break;
			default :
				background.setImageResource(R.drawable.background1280); 
				break;
		}
		
		// The same params go to both knob images, so the rotating overlay sits exactly on the
		// static knob at the parent's center.
		RelativeLayout.LayoutParams knobParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
		knobParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		//Rotation image resize
		if(rotationCompatible) {	
			rotKnob.setLayoutParams(knobParams);
			rotKnob.setImageResource(R.drawable.rotatingknob);
		}
		knob.setLayoutParams(knobParams);
		knob.setImageResource(R.drawable.knob);
		//Mute logo resize
		RelativeLayout.LayoutParams muteParams = new RelativeLayout.LayoutParams((int)(innerRadius*0.4f), (int)(innerRadius*0.4f));
		muteParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mute.setImageResource(R.drawable.mute);
		mute.setLayoutParams(muteParams);
		mute.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams((int)innerRadius, (int)(innerRadius/2));
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		textOff.setLayoutParams(textParams);
		textOff.setTextSize(TypedValue.COMPLEX_UNIT_PX, teldatraSize);
		textOff.setTypeface(font);
		
		// Passes the ring its geometry and registers this view as its UIupdater.
		ring.setCenterX(centerX);
		ring.setCenterY(centerY);
		ring.setInnerRadius(innerRadius);
		ring.setOuterRadius(outerRadius);
		ring.setUIupdater(this);
		
		//Device name resize
		RelativeLayout.LayoutParams devParams = new RelativeLayout.LayoutParams((int)(innerRadius*1.2),RelativeLayout.LayoutParams.WRAP_CONTENT);
		devParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		devParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		devParams.setMargins(0, 0, 0, (int) (screenHeight/2+innerRadius/2));
		device.setLayoutParams(devParams);
		device.setGravity(android.view.Gravity.CENTER);
		device.setTextSize(TypedValue.COMPLEX_UNIT_PX, deviceSize);
		device.setEllipsize(TextUtils.TruncateAt.END);
		device.setTypeface(font);
		
		RelativeLayout.LayoutParams sourceParams = new RelativeLayout.LayoutParams((int)(innerRadius*1.2),RelativeLayout.LayoutParams.WRAP_CONTENT);
		sourceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		sourceParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// Here the margin is screenHeight/2 - 0.9*volumeSize, so the label's bottom edge sits
		// below center, e.g. 36 px below for volumeSize 40.
		sourceParams.setMargins(0, 0, 0, (int) (screenHeight/2-volumeSize*0.9));
		source.setTypeface(font);
		source.setMaxWidth((int)innerRadius);
		source.setTextSize(TypedValue.COMPLEX_UNIT_PX, sourceSize);
		source.setLayoutParams(sourceParams);
		 
		//Volume layout
		RelativeLayout.LayoutParams volLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		volLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		volLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		volLayoutParams.setMargins(0, 0, volumePadding, 0);
		volLayout.setLayoutParams(volLayoutParams);
		 
		//Volume digits resize
		volumeLabels[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, volumeSize);
		volumeLabels[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, volumeSize);
		volumeLabels[2].setTextSize(TypedValue.COMPLEX_UNIT_PX, volumeSize);
		volumeLabels[3].setTextSize(TypedValue.COMPLEX_UNIT_PX, volumeSize);
		volumeLabels[4].setTextSize(TypedValue.COMPLEX_UNIT_PX, volumeSize);
		volumeLabels[0].setTypeface(font);
		volumeLabels[1].setTypeface(font);
		volumeLabels[2].setTypeface(font);
		volumeLabels[3].setTypeface(font);
		volumeLabels[4].setTypeface(font);
		
		volumeLabels[1].setWidth(volumeUnitWidth);
		volumeLabels[2].setWidth(volumeUnitWidth);
		volumeLabels[4].setWidth(volumeUnitWidth);
		
		// The unit label is right-aligned with volLayout, which needs a view id for the
		// ALIGN_RIGHT rule to resolve.
		RelativeLayout.LayoutParams dbParams = new RelativeLayout.LayoutParams(volumeUnitWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		dbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		dbParams.addRule(RelativeLayout.ALIGN_RIGHT, volLayout.getId());
		dbParams.setMargins(0, 0, 0, bottomMarginDb);
		db.setLayoutParams(dbParams);
		db.setTextSize(TypedValue.COMPLEX_UNIT_PX, dBSize);
		db.setTypeface(font); 
	
		// Each dot is placed by absolute margins from the top-left corner. Its stored color is
		// applied as is; updateVolume later forces full alpha on lit dots and restores this stored
		// color on unlit ones.
		for (int i = 0; i < NB_DOTS; i++) {			 
			RelativeLayout.LayoutParams pParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			pParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			pParams.setMargins(dots[0+i*4], dots[1+i*4], 0, 0);
			dotsLayout[i].setTypeface(font);
			dotsLayout[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, dots[2+i*4]);		
			dotsLayout[i].setTextColor(dots[3+i*4]);
			dotsLayout[i].setLayoutParams(pParams);
		}
		
		//MUSIC
		trackInfo.setVisibility(View.INVISIBLE);
		seekSection.setVisibility(View.INVISIBLE);
	}
	
	public void setListeners() {
		// Device and source both pass the clicked view's id so showMenu can tell which menu to
		// open.
		device.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				   mMenu.showMenu(v.getId());
			 }
		});
		 
		source.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				   mMenu.showMenu(v.getId());
			 }
		});
			
		// Outside demo mode both volLayout and the mute icon ask the device to toggle mute; in
		// demo mode volLayout hides the readout and the icon shows it again.
		volLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!Main.demo) {
					mDeviceManager.mute();
				} else {
					mute(true);
				}	
			}
		});
			
		mute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 if(!Main.demo) {
					mDeviceManager.mute();
				 } else {
					 mute(false);
				 }
			}
		});
			
		// The knob reacts only when no device is selected, and then shows the dialog only outside
		// demo mode.
		knob.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDeviceManager.getDeviceSelected() == null) {
					if(!Main.demo)
						noDevice.show();
				}
			}
		});
		
		//MUSIC
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			  @Override
			  public void onStopTrackingTouch(SeekBar seekBar) {
				mDeviceManager.seekTo(seekBar.getProgress());
			  }
			 
			  @Override
			  public void onStartTrackingTouch(SeekBar seekBar) {
				mDeviceManager.seekStart();
			  }
			 
			  @Override
			  public void onProgressChanged(SeekBar seekBar, int progress,
			    boolean fromUser) {
				  if(fromUser) {
					setTrackPosition(seekBar.getProgress());
				  }
			  }
		});
		 
		// After a power request the spinner replaces textOff, and the failure message is
		// scheduled; updatePower(true) cancels it if power arrives in time.
		textOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDeviceManager.switchPower();
					textOff.setVisibility(View.INVISIBLE);
					progress.setVisibility(View.VISIBLE);
					handler.sendEmptyMessageDelayed(COULD_NOT_START, TIMEOUT_POWER_ON);
				}
		});
			 
	}
	
	/**
	 * Rotation needs a knob whose height/width ratio is within 1% of square, e.g. 500x503 gives
	 * 1.006 and passes while 500x510 gives 1.02 and fails. A zero width gives Infinity or NaN,
	 * which fails both comparisons.
	 */
	public void setCompatibility() {
		//STREAMING VERSION COMPATIBILITY
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			streamerCompatible = true;
		} else {
			streamerCompatible = false;
		}
		
		//ROTATION VERSION COMPATIBILITY >= HONEYCOMB, only for a square knob image
		if((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (((float)newHeight)/newWidth > 0.99) && (((float)newHeight)/newWidth < 1.01)) {
			rotationCompatible = true;
		} else {
			rotationCompatible = false;
		}
	}
	
	/**
	 * Method to change the audio level 
	 * @param value 
	 * CIRCLE_VIEW : scroll	value = knob position
	 * DEVICE : volume here	value = volume from 0 to 255
	 * VOL_KEY : button pressed	value = increment
	 */
	public void updateVolume(float value, int type, int color) {
		// For CIRCLE_VIEW the raw knob value is quantized by four and the level moves by the
		// difference from the previous quantized value, e.g. last 10.0 gives 2 and 17.5 gives 4,
		// so the level rises by 2; smaller moves inside one step change nothing.
		boolean change = false;
		switch(type) {
		case CIRCLE_VIEW:
			int val = ((int)value)>>2;
			int old = ((int)lastKnobValue)>>2;
			change = val != old;
			lastKnobValue = value;
			knobIntValue = knobIntValue + val-old;
			if(knobIntValue>255) knobIntValue=255;
			if(knobIntValue<0) knobIntValue=0;
			break;
		case DEVICE:
			change = true;
			// A level reported by the device is taken as is, with no clamp. It is never sent back,
			// because only CIRCLE_VIEW and VOL_KEY call changeVolume below.
			knobIntValue = (int) value;
			db.setTextColor(color);
			db.invalidate();
			break;
		case VOL_KEY:
			knobIntValue += value;
			change = true;
			if(knobIntValue>255) knobIntValue=255;
			if(knobIntValue<0) knobIntValue=0;
			break;
		}
		if(change) {
			// Each level is half a dB above -97.5: level 0 is -97.5 dB, 195 is 0 dB, 255 is +30
			// dB, and 100 is -47.5 dB.
			float db = -97.5f+knobIntValue/2f;
			
			// Only user changes are sent to the device, never a level that came from it.
			if(type == CIRCLE_VIEW || type == VOL_KEY) {
				if(!Main.demo)
					mDeviceManager.changeVolume(db);
			}
			
			// The sign label must be non-empty, since its first character is read; it is rewritten
			// only when the sign differs.
			if(db <0 && (volumeLabels[0].getText().charAt(0) != '-')){
					volumeLabels[0].setText("-");
			} else if(db >0  && (volumeLabels[0].getText().charAt(0) != '+') ){
					volumeLabels[0].setText("+");
			} else if(db == 0){
					volumeLabels[0].setText(" ");
			}
			
			// Labels 1, 2 and 4 must hold integers, because their text is parsed before comparing.
			// For -47.5 dB the digits come out as 4, 7 and 5; the largest magnitude, 97.5, still
			// fits one tens digit.
			int val = (int) (Math.abs(db)/10f);	
			if(Integer.parseInt(volumeLabels[1].getText().toString()) != val) {
				volumeLabels[1].setText(""+val);
				volumeLabels[1].invalidate();
			}
			val = ((int) Math.abs(db))%10;
			if(Integer.parseInt(volumeLabels[2].getText().toString()) != val) {
				volumeLabels[2].setText(""+val);
				volumeLabels[2].invalidate();
			}	
			val = ((int) Math.abs(db*10))%10;
			if(Integer.parseInt(volumeLabels[4].getText().toString()) != val){
				volumeLabels[4].setText(""+val);
				volumeLabels[4].invalidate();
			}	
			// The dot at index level/16 fades in over its 16 levels, e.g. level 100 gives dot 6
			// with remainder 4 and alpha 4*255/15 = 68. The alpha is ORed into the stored color,
			// so the fade shows only as far as the stored alpha bits are lower. For levels 0..255
			// the index stays within 0..15.
			int nbDot = knobIntValue/(256/NB_DOTS);
			int alpha = (knobIntValue - nbDot*(256/NB_DOTS))*255/((256/NB_DOTS)-1);			
			dotsLayout[nbDot].setTextColor(dots[3+nbDot*4] | (alpha<<24));
			dotsLayout[nbDot].invalidate();
			// Dots below the fading one get their stored RGB at full opacity; dots above get back
			// their stored color. Both loops only redraw dots whose color differs.
			for(int i = 0; i<nbDot; i++) {		
				int color2 = 0xFF000000 | (dots[3+i*4]&0x00FFFFFF);
				if( dotsLayout[i].getCurrentTextColor() != color2) {
					dotsLayout[i].setTextColor(color2);
					dotsLayout[i].invalidate();
				}								
			}
			for(int i = NB_DOTS-1; i>nbDot; i--) {
				if( dotsLayout[i].getCurrentTextColor() != dots[3+i*4]) {
					dotsLayout[i].setTextColor(dots[3+i*4]);
					dotsLayout[i].invalidate();
				}
			}				
		}
	}
	
	/**
	 * Method to draw a rotating volume dispay according to the touch move on the CircleView 
	 * @param angle
	 */
	@SuppressLint("NewApi")
	public void rotateKnob(float angle) {
		if(rotationCompatible) {
			rotKnob.setPivotX(rotKnob.getWidth()/2);
			rotKnob.setPivotY(rotKnob.getHeight()/2);
			rotKnob.setRotation((float)Math.toDegrees(angle));
		}
	}
	
	
	public void updateSource(int sourceIdx, int color) {
		String sourceName = "";
		// Only Teldatra devices have named sources, which are looked up by index. Any other type
		// shows a generic label.
		switch(mDeviceManager.getDeviceSelected().getType()) {
		case Device.TELDATRA:
			Teldatra teldatra = (Teldatra) mDeviceManager.getDeviceSelected();
			sourceName = teldatra.getSources()[sourceIdx];
			break;
		default :
			sourceName = "Source";
			break;
	}
		// The color is applied on every call, even when the name is unchanged.
		source.setText(sourceName);
		source.setTextColor(color);
		source.invalidate();
	}
	
	public void updateDevice(String device) {
		this.device.setText(device);
	}
	
	/**
	 * Update the UI according to whether the power is turned on or not
	 * @param power: to check if the Teldatra is powered on
	 */
	public void updatePower(boolean power) {
		// The power-on path casts the selected device to a Teldatra and shows either the mute icon
		// or the volume readout from its mute flag.
		if(power) {
			textOff.setVisibility(View.INVISIBLE);
			source.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
			// Once the power is on, a pending failure notice is cancelled so it cannot hide the UI
			// again.
			handler.removeMessages(COULD_NOT_START);
			Teldatra deviceSelected = (Teldatra) mDeviceManager.getDeviceSelected();
			if(deviceSelected.getMute()) {
				mute.setVisibility(View.VISIBLE);
				volLayout.setVisibility(View.INVISIBLE);
				db.setVisibility(View.INVISIBLE);
				volumeLabels[0].setVisibility(View.INVISIBLE);
			} else {
				mute.setVisibility(View.INVISIBLE);
				volLayout.setVisibility(View.VISIBLE);
				db.setVisibility(View.VISIBLE);
				volumeLabels[0].setVisibility(View.VISIBLE);
			}
			for(int i=0; i<dotsLayout.length; i++)
				dotsLayout[i].setVisibility(View.VISIBLE);
			ring.setVisibility(View.VISIBLE);
		} else
		if(progress.getVisibility() != View.VISIBLE) { 
			source.setVisibility(View.INVISIBLE);
			db.setVisibility(View.INVISIBLE);
			volLayout.setVisibility(View.INVISIBLE);
			mute.setVisibility(View.INVISIBLE);
			volumeLabels[0].setVisibility(View.INVISIBLE);
			mDeviceManager.stopStreaming();
			for(int i=0; i<dotsLayout.length; i++)
				dotsLayout[i].setVisibility(View.INVISIBLE);
			trackInfo.setVisibility(View.INVISIBLE);
			seekSection.setVisibility(View.INVISIBLE);
			ring.setVisibility(View.GONE);
			textOff.setVisibility(View.VISIBLE);
			streamSession = false;
		}
	}
	
	public void mute(boolean onHide) {
		// In demo mode the display is switched without a device. Otherwise it changes only while
		// the selected device is powered on; the device is assumed to be a Teldatra.
		if(Main.demo || ((Teldatra) mDeviceManager.getDeviceSelected()).isPoweredOn()) { 	
			// true hides the volume readout and shows the mute icon; false does the opposite.
			if(onHide) {
				volumeLabels[0].setVisibility(View.INVISIBLE);
				volLayout.setVisibility(View.INVISIBLE);
				db.setVisibility(View.INVISIBLE);
				mute.setVisibility(View.VISIBLE);
			} else {
				volumeLabels[0].setVisibility(View.VISIBLE);
				volLayout.setVisibility(View.VISIBLE);
				db.setVisibility(View.VISIBLE);
				mute.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	/**
	 * Update UI according to device selected visibility
	 * @param visible: true to show the selected device, false to hide it and show the progress bar
	 */
	public void showDevice(boolean visible) {
		if(!visible) {
			seekSection.setVisibility(View.INVISIBLE);
			trackInfo.setVisibility(View.INVISIBLE);
			device.setVisibility(View.INVISIBLE);
			source.setVisibility(View.INVISIBLE);
			db.setVisibility(View.INVISIBLE);
			volLayout.setVisibility(View.INVISIBLE);
			volumeLabels[0].setVisibility(View.INVISIBLE);
			mute.setVisibility(View.INVISIBLE);
			ring.setVisibility(View.GONE);
			for(int i=0; i<dotsLayout.length; i++)
				dotsLayout[i].setVisibility(View.INVISIBLE);
			progress.setVisibility(View.VISIBLE);	
			textOff.setVisibility(View.INVISIBLE);
		} else {
			if(!Main.demo) {
				// Outside demo mode, only Teldatra devices change the visibility. Others leave it as
				// it was.
				switch(mDeviceManager.getDeviceSelected().getType()) {
				case Device.TELDATRA:
					Teldatra deviceSelected = (Teldatra) mDeviceManager.getDeviceSelected();
					if(deviceSelected.isPoweredOn()) {
						device.setVisibility(View.VISIBLE);
						source.setVisibility(View.VISIBLE);
						// Track views come back only if a stream session was open before they were
						// hidden.
						if(streamSession) {
							trackInfo.setVisibility(View.VISIBLE);
							seekSection.setVisibility(View.VISIBLE);
						}
						volumeLabels[0].setVisibility(View.VISIBLE);
						volLayout.setVisibility(View.VISIBLE);
						db.setVisibility(View.VISIBLE);
						ring.setVisibility(View.VISIBLE);
						for(int i=0; i<dotsLayout.length; i++)
							dotsLayout[i].setVisibility(View.VISIBLE);
						progress.setVisibility(View.GONE);
						textOff.setVisibility(View.INVISIBLE);
	
					} else {
						// The session is ended here so a later showDevice does not restore stale
						// track views.
						streamSession = false;
						device.setVisibility(View.VISIBLE);
						source.setVisibility(View.INVISIBLE);
						trackInfo.setVisibility(View.INVISIBLE);
						seekSection.setVisibility(View.INVISIBLE);
						volumeLabels[0].setVisibility(View.INVISIBLE);
						volLayout.setVisibility(View.INVISIBLE);
						db.setVisibility(View.INVISIBLE);
						ring.setVisibility(View.INVISIBLE);
						for(int i=0; i<dotsLayout.length; i++)
							dotsLayout[i].setVisibility(View.INVISIBLE);
						progress.setVisibility(View.GONE);
						textOff.setVisibility(View.VISIBLE);
					}
					
					break;
				default:
					break;
				}
			} else {
				// Demo mode shows the full powered-on display with no device to check.
				device.setVisibility(View.VISIBLE);
				source.setVisibility(View.VISIBLE);
				if(streamSession) {
					trackInfo.setVisibility(View.VISIBLE);
					seekSection.setVisibility(View.VISIBLE);
				}
				volumeLabels[0].setVisibility(View.VISIBLE);
				volLayout.setVisibility(View.VISIBLE);
				db.setVisibility(View.VISIBLE);
				ring.setVisibility(View.VISIBLE);
				for(int i=0; i<dotsLayout.length; i++)
					dotsLayout[i].setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				textOff.setVisibility(View.INVISIBLE);
			}

		}
	}
	
	/**
	 * Change the button icon according to the state (play or pause)
	 * @param pause: true to change the button to play (pause), false to change the button to pause (play) 
	 */
	public void pause(boolean pause) {
		if(pause) {
			this.pause.setImageResource(R.drawable.play);
		} else {
			this.pause.setImageResource(R.drawable.pause);
		}
	}
	
	/**
	 * Resets the track to its start: seeking is disabled, the position reads 0:00, the button
	 * shows play and Main is told playback stopped.
	 */
	public void replay() {
		seek.setEnabled(false);
		seek.setProgress(0);
		position.setText("0:00");
		mMenu.setPlaying(false);
		pause.setImageResource(R.drawable.play);
	}
	
	/**
	 * Update UI to show that a track is played
	 * @param track : track informations (title, artist etc...)
	 */
	public void setTrackPlayed(Track track) {
		// The first track of a session reveals the track views. The seek maximum is the total in
		// seconds, the same unit used by setTrackPosition and seekTo; the duration shows as m:ss,
		// e.g. 3 and 5 give 3:05.
		if(!streamSession) {
			trackInfo.setVisibility(View.VISIBLE);
			seekSection.setVisibility(View.VISIBLE);
			streamSession = true;
		}
		title.setText(track.getTitle());
		artist.setText(track.getArtist());
		album.setText(track.getAlbum());
		finalTime.setText(track.getDurationMinutes()+":"+String.format("%02d",track.getDurationSeconds()));
		seek.setMax(track.getTotalSeconds());
		mMenu.setPlaying(true);
		mMenu.setRemoteControlMetadata(track);
		seek.setEnabled(true);
		pause.setImageResource(R.drawable.pause);
		
	}
	
	/**
	 * Set the seek bar progress while the track is playing 
	 * @param position: value in seconds
	 */
	public void setTrackPosition(int position) {
		// Splits seconds into m:ss, e.g. 125 gives 2:05. During a drag the progress set here
		// already matches the bar.
		int min = position/60;
		int sec = position - 60*min;
		seek.setProgress(position);
		this.position.setText(min+":"+String.format("%02d",sec));
	}
	
	/**
	 * A new dialog is built on every call; it is not cancelable, so back or an outside touch
	 * cannot close it and only Ok dismisses it.
	 */
	public void deviceNeedUpdate() {
		AlertDialog.Builder alDialogBuilder = new AlertDialog.Builder(mMenu);
		alDialogBuilder.setTitle(mMenu.getResources().getString(R.string.needUpdateTitle));
		alDialogBuilder.setMessage(mMenu.getResources().getString(R.string.needUpdateMessage));
		alDialogBuilder.setPositiveButton("Ok", null);	
		alDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Only the text changes; the color set by updateSource is kept.
	 */
	public void changeSourceDemo(String src) {
		source.setText(src);
	}

}
