/*
 * Reads and writes the SDK's stored ints and strings in one private SharedPreferences file named
 * gamecaff_sdk.
 */
package com.bradanix.xdsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values, in one SharedPreferences file.
 */
public class SP {
	private static final String NAME = "gamecaff_sdk";

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void putInt(Context ctx, String key, int value) {
		// apply updates memory at once and writes to disk in the background, so a following get
		// already sees the value.
		prefs(ctx).edit().putInt(key, value).apply();
	}

	public static int getInt(Context ctx, String key, int defValue) {
		return prefs(ctx).getInt(key, defValue);
	}

	public static void putString(Context ctx, String key, String value) {
		prefs(ctx).edit().putString(key, value).apply();
	}

	public static String getString(Context ctx, String key, String defValue) {
		return prefs(ctx).getString(key, defValue);
	}
}
