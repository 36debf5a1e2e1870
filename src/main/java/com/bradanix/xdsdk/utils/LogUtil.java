package com.bradanix.xdsdk.utils;

import android.util.Log;

import com.bradanix.BuildConfig;

/**
 * Debug log, written only in debug builds.
 */
public class LogUtil {
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
