package com.obtabex.sdk.log;

import android.util.Log;

/**
 * The SDK's own log lines, off until enabled.
 */
public final class SdkLogger {
	private static final String TAG = "ObtabexSDK";
	private static boolean enabled = false;

	public static void setEnabled(boolean enabled) {
		SdkLogger.enabled = enabled;
	}

	public static void log(String message) {
		if (enabled) {
			Log.d(TAG, message);
		}
	}
}
