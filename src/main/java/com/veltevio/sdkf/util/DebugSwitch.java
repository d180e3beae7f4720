/*
 * Reports whether debug output is enabled for the shared log tag of Logger.
 */
package com.veltevio.sdkf.util;

import android.util.Log;

public final class DebugSwitch
{
	/** On with `adb shell setprop log.tag.GameWebView DEBUG`. */
	public static boolean isEnabled()
	{
		return Log.isLoggable(Logger.TAG, Log.DEBUG);
	}
}
