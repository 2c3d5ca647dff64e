package com.mirorix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentUtils {

	/**
	 * Checks if the device can handle the given intent so launching it wont crash.
	 * @param intent You can launch it with without crashing.
	 * @return true if the device can open it.
	 */
	public static boolean isDeviceCanHandleIntent(final Context context, final Intent intent) {
		// Returns false when nothing matches, when the list is null, or when a
		// NullPointerException is thrown, for example for a null context.
		try {
			final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
			return list != null && !list.isEmpty();
		}
		catch (NullPointerException ex) {
			return false;
		}
	}
}
