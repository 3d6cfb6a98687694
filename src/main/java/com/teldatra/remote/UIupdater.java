package com.teldatra.remote;

import com.teldatra.medialibrary.Track;

/**
 * This interface is used by the main activity to update the UI of the main screen
 */
public interface UIupdater {
	
	/** Some objects need to be updated by the main activity*/
	final static int CIRCLE_VIEW = 0;
	/**
	 * These kinds share one int space and must keep distinct values.
	 */
	final static int DEVICE = 1;
	final static int VOL_KEY = 2;

	public void updateVolume(float value, int type, int color);
	public void updatePower(boolean powered);
	public void updateDevice(String deviceName);
	public void updateSource(int sourceIdx, int color);
	public void rotateKnob(float angle);
	public void showDevice(boolean show);
	public void deviceNeedUpdate();
	
	/** Methods relative to the last screen*/
	public void mute(boolean mute);
	/**
	 * Both take a flag meaning the new state rather than a toggle.
	 */
	public void pause(boolean pause);
	public void replay();
	public void setTrackPlayed(Track song);
	public void setTrackPosition(int pos);
	
}
