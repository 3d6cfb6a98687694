package com.teldatra.remotecontrol;

import android.os.Handler;

import com.teldatra.remote.DeviceManager;

public class Manager {
	private long pointer;
	private boolean D = true;
	private String TAG = "Manager Java";
	private long start;
	private long stop;
	private int delta;
	private Handler deviceManagerHandler;


	public Manager(Handler _deviceManagerHandler) {
		createManager();
		deviceManagerHandler = _deviceManagerHandler;
		// Baseline for the first elapsed-time delta in setTimeout.
		start = System.currentTimeMillis();
	}

	/**
	 * Advances the native timers by the time since the last call. It then posts TIMEOUT_ELA at the
	 * nearest pending timeout, or posts nothing if that is zero or less.
	 */
	public synchronized void setTimeout()
	{
		stop = System.currentTimeMillis();
		// The int cast overflows for gaps beyond about 24.8 days.
		delta = (int) (stop - start);
		start = stop;
		checkTimeouts(delta);
		long min_timeout = computeMinimumTimeout();
		if(min_timeout > 0)
			deviceManagerHandler.sendMessageDelayed(deviceManagerHandler.obtainMessage(DeviceManager.TIMEOUT_ELA, this), min_timeout);

	}


	private native void createManager();
	private native void checkTimeouts(int delta);
	private native long computeMinimumTimeout();
	public native void nativeRegisterClient(Client client);
	public native void nativeUnregisterClient(Client client);
	public native void nativeDeleteManager();
	public native void nativeStart();
	public native void nativeStop();
	public native void wakeLooper();

}
