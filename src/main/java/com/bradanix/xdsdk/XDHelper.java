/*
 * Reads the SDK's config values and resource ids by name, and shows the store review prompt.
 * Config lookup tries a string resource first and the manifest's application meta-data second, so
 * an app can set a key either way. The review listener is static and set apart from the dialog, so
 * it is told of a press only if it was set beforehand.
 */
package com.bradanix.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.bradanix.GameCaffSDK;

public class XDHelper {
	/**
	 * Null until setStoreReviewListener; each button checks it, so with no listener the press is
	 * not reported.
	 */
	private static GameCaffSDK.storeReviewListener reviewListener = null;

	/**
	 * A config value: the app's string resource of that name, else its manifest meta-data, else "".
	 */
	public static String getThirdParty(Context ctx, String key) {
		int id = getIdentifier(ctx, key, "string");
		// A string resource wins over meta-data of the same name.
		if (id != 0) {
			return ctx.getString(id);
		}
		try {
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get(key) != null) {
				// String.valueOf turns numeric meta-data into text, e.g. the integer 123 into
				// "123".
				return String.valueOf(info.metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Failed lookups and absent keys both give "", which FacebookHelper treats as not
		// configured.
		return "";
	}

	public static int getIdentifier(Context ctx, String name, String type) {
		// 0 when the app has no resource of that name and type.
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}

	public static void setStoreReviewListener(GameCaffSDK.storeReviewListener listener) {
		reviewListener = listener;
	}

	/**
	 * Asks for a store review. Review opens the app's store page; each button tells the listener.
	 */
	public static void showReviewAlert(final Activity activity, boolean cancelable) {
		new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setMessage(activity.getString(getIdentifier(activity, "REVIEW_ALERT_INFO", "string")))
				.setCancelable(cancelable)
				.setPositiveButton(activity.getString(getIdentifier(activity, "REVIEW_NOW", "string")), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
						if (intent.resolveActivity(activity.getPackageManager()) == null) {
							intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
						}
						activity.startActivity(intent);
						if (reviewListener != null) reviewListener.onClickReview();
					}
				})
				.setNeutralButton(activity.getString(getIdentifier(activity, "REVIEW_WAIT", "string")), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (reviewListener != null) reviewListener.onClickWait();
					}
				})
				.setNegativeButton(activity.getString(getIdentifier(activity, "REVIEW_REFUSE", "string")), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (reviewListener != null) reviewListener.onClickRefuse();
					}
				}).show();
	}
}
