/*
 * Switches the app's locale at run time: parses a language tag and applies it both as the JVM
 * default and to the app's resource configuration.
 */
package com.bradanix.xdsdk;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class CometUtility {

	/**
	 * Applies a language such as "zh_TW" or "en" to the app's resources.
	 */
	public static void setLanguage(Context ctx, String langID) {
		// Splits on _ or -, e.g. "zh_TW" gives language zh and country TW, while "en" gives a
		// language only; any parts after the second are dropped.
		String[] parts = langID.split("[_-]");
		Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		Locale.setDefault(locale);
		Resources res = ctx.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		// Updates the resources in place, so strings fetched afterwards use the new locale.
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
