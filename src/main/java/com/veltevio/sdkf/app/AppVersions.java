/*
 * Reads the app's own version code from the PackageManager, giving 0 when the lookup of its own
 * package throws NameNotFoundException.
 */
package com.veltevio.sdkf.app;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppVersions
{
	/** The app's version code, as the PackageManager knows it. */
	public static int getVersionCode(Context context)
	{
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
