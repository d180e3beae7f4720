/*
 * Writes debug lines under one shared tag, and skips them when the given flag is false.
 */
package com.veltevio.sdkf.util;

import android.util.Log;

public final class Logger
{
	public static final String TAG = "GameWebView";

	public static void log(String message)
	{
		Log.d(TAG, message);
	}

	public static void log(String message, boolean enabled)
	{
		if (enabled) {
			log(message);
		}
	}
}
