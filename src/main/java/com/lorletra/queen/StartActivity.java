/*
 * Launch screen that gates the game on storage permission and resource updates. onCreate asks for
 * permission through Tools, and a grant calls goToGame. goToGame fetches the update list off the
 * UI thread and keeps the versions newer than the local one in static lists. It then opens
 * DownloadActivity or calls goToInitSDK. goToInitSDK sets the SDK's app info, signs in, and opens
 * GameHostActivity with DownloadActivity's game URL and preload path.
 */
package com.lorletra.queen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bradanix.BuildConfig;
import com.bradanix.GameCaffSDK;
import com.bradanix.xdsdk.GoogleHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.GameHostActivity;

/**
 * Launcher: checks the storage permission, asks the update server for newer resource versions,
 * hands them to DownloadActivity or goes on to the SDK sign-in, then opens the game.
 */
public class StartActivity extends FragmentActivity {
	/**
	 * Set in onCreate and used by goToGame, goToInitSDK and destroySelf, so the first two must not
	 * run before an activity exists.
	 */
	private static StartActivity instance = null;
	/**
	 * Replaced whole by goToGame rather than edited; entry i pairs with entry i of zipDownList.
	 */
	private static List<String> versionList = new ArrayList<String>();
	private static List<String> zipDownList = new ArrayList<String>();
	/**
	 * Reset to 0 by each goToGame; nothing here advances it.
	 */
	private static int curVersionIdx = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Tools.getInstance().verifyVersionExists();
		// The answer comes back in onRequestPermissionsResult, which starts the update check on a
		// grant.
		Tools.getInstance().verifyStoragePermission(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Ignores request codes other than the storage request.
		if (requestCode != Tools.REQUEST_EXTERNAL_STORAGE) return;
		// An empty result, as when the request is interrupted, counts as denied and shows the
		// dialog.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			goToGame();
		} else {
			Tools.getInstance().showPermissionDialog(this);
		}
	}

	/**
	 * Back from the settings page the dialogs opened: ask again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Asks again only while permission is still missing.
		if (!Tools.getInstance().isHavePermission()) {
			Tools.getInstance().resetPermission();
			Tools.getInstance().verifyStoragePermission(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is offered to both the SDK and GoogleHelper.
		GameCaffSDK.handleActivityResult(this, requestCode, resultCode, data);
		GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back does not close this screen unless the SDK does.
		GameCaffSDK.handleBackPressed(this);
	}

	public static List<String> getVersionList() {
		return versionList;
	}

	public static List<String> getZipDownList() {
		return zipDownList;
	}

	public static int getCurVersionIdx() {
		return curVersionIdx;
	}

	/**
	 * Reads the versions newer than the local one from the update server, off the UI thread.
	 * The server answers {"apkData":{url,apkSize,downloadType,downloadTotalSize},
	 * "versions":[{"version","url"}]}, oldest first.
	 */
	public static void goToGame() {
		final StartActivity activity = instance;
		final String updateUrl = activity.getString(R.string.update_url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Network errors, non-200 replies, bad JSON or a missing field all throw into
					// the catch below.
					JSONObject data = new JSONObject(httpGet(updateUrl));
					// Versions compare as numbers, e.g. a local 1002 against server versions 1001
					// and 1010 keeps only 1010.
					long curVersion = Long.parseLong(Tools.getInstance().getCurVersion());
					List<String> versions = new ArrayList<String>();
					List<String> zips = new ArrayList<String>();
					JSONArray list = data.getJSONArray("versions");
					for (int i = 0; i < list.length(); i++) {
						JSONObject item = list.getJSONObject(i);
						// A version that is not numeric throws and fails the whole check.
						if (Long.parseLong(item.getString("version")) > curVersion) {
							versions.add(item.getString("version"));
							zips.add(item.getString("url"));
						}
					}
					final JSONObject apkData = data.getJSONObject("apkData");
					// The lists are published only after the whole answer has parsed, so a failure
					// leaves the previous lists as they were.
					versionList = versions;
					zipDownList = zips;
					curVersionIdx = 0;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The download screen is skipped only when there are no newer versions
							// and downloadType is 0; any other type, e.g. 1, opens
							// DownloadActivity even with no versions.
							if (apkData.optInt("downloadType") == 0 && versionList.isEmpty()) {
								goToInitSDK();
							} else {
								Intent intent = new Intent(activity, DownloadActivity.class);
								// apkData travels as JSON text; the version lists are read through
								// the static getters.
								intent.putExtra("apkData", apkData.toString());
								activity.startActivity(intent);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Not cancelable, so the only way on is the button, which runs the
							// whole check again.
							new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).setMessage("鏈接服務器失敗,請檢查您的網絡")
									.setCancelable(false).setPositiveButton("重試", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											goToGame();
										}
									}).show();
						}
					});
				}
			}
		}).start();
	}

	private static String httpGet(String address) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		conn.setConnectTimeout(5000);
		try {
			// Any status other than 200 becomes an exception, which goToGame treats like a network
			// failure.
			if (conn.getResponseCode() != 200) throw new Exception("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			// Disconnects on success and on failure alike.
			conn.disconnect();
		}
	}

	/**
	 * Resources are up to date: starts the SDK, signs in, then opens the game.
	 */
	public static void goToInitSDK() {
		final StartActivity activity = instance;
		// Posts to the UI thread so it works whichever thread calls it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// App id and key come from resources, the build flavor is passed as the fourth
				// value, and the language is fixed to zh_TW.
				GameCaffSDK.setAppInfo(activity, activity.getString(R.string.gamecaff_app_id), activity.getString(R.string.gamecaff_app_key), BuildConfig.FLAVOR, "zh_TW");
				GameCaffSDK.signIn(activity, new GameCaffSDK.SignInDelegete() {
					@Override
					public void didPassport() {
						Intent intent = new Intent(activity, GameHostActivity.class);
						// Reads DownloadActivity's static fields as they stand, whether or not a
						// download ran.
						intent.putExtra("gameUrl", DownloadActivity.gameUrl);
						intent.putExtra("preloadPath", DownloadActivity.preloadPath);
						activity.startActivity(intent);
					}
				});
			}
		});
	}

	public static void destroySelf() {
		// Does nothing before the first onCreate.
		if (instance != null) {
			instance.finish();
		}
	}
}
