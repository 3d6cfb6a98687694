package com.teldatra.debug;

import android.util.Log;

/**
 * Log helpers used across the app; every message goes to android.util.Log.
 */
public class Debug {
	private static final String TAG = "Teldatra";

	public static void LOG_INFO(String message) {
		Log.i(TAG, message);
	}

	public static void LOG_INFO(String tag, String message) {
		Log.i(tag, message);
	}

	public static void LOG_ERROR(String message) {
		Log.e(TAG, message);
	}

	public static void LOG_DEBUG(String message) {
		Log.d(TAG, message);
	}
}
