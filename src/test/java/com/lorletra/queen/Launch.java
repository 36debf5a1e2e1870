/*
 * Runs as a JUnit test but works as a scripted walk through the launcher, printing instead of
 * asserting. Robolectric only queues the activities the app starts, so each step waits with
 * Harness.until for StartActivity to queue the next one, then builds that activity from the queued
 * intent. State carries between steps through statics: Tools keeps the local resource version and
 * GameCaffSDK the signed-in user, so the steps depend on this order. screen and print walk each
 * window's view tree depth first and print the text a user would see.
 */
package com.lorletra.queen;

import static com.lorletra.queen.Harness.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bradanix.GameCaffSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameHostActivity;

/**
 * The start command (see README): the app in Robolectric, its host here, against the stand-in
 * servers on 127.0.0.1. It serves one newer resource version, launches StartActivity with the
 * storage permission granted, takes the update, signs in as a guest, opens the game stand-in,
 * prints what each screen shows, and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		Harness.reset();
		// The zip carries a page, a script and an up.json with an empty del list, so applying it
		// removes nothing.
		Harness.zip("res1001.zip", "index.html", "<html>queen</html>", "js/main.js", "start();", "up.json", "{\"del\":[]}");
		// Version 1001 is newer than a fresh local version, which LauncherTest shows as 1000;
		// downloadType 0 leads to the in-app resource update, not the store button.
		Harness.versions("{\"url\":\"\",\"apkSize\":\"1\",\"downloadType\":0}", "1001", "res1001.zip");
		System.out.println("Update server on 127.0.0.1:18080 serving " + Harness.SERVED.getAbsolutePath() + ", passport server on 127.0.0.1:18081");

		// Granting storage before building StartActivity skips the permission dialog, so launch
		// goes straight to the version check.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		System.out.println("StartActivity: storage permission granted, local version " + Tools.getInstance().getCurVersion() + ", asking " + start.getString(R.string.update_url));
		until(() -> shadowOf(start).peekNextStartedActivity() != null);
		// The download screen is built from the intent StartActivity queued, so it receives the
		// extras the launcher set.
		DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		screen("DownloadActivity", download);

		Button ensure = download.findViewById(R.id.ensureBtn);
		System.out.println("Clicking \"" + ensure.getText() + "\"");
		// The ensure button starts the download; the sign-in dialog appears once the update has
		// been applied, so the version printed next is the new one.
		ensure.performClick();
		AlertDialog signIn = Harness.shownDialog();
		System.out.println("Local version now " + Tools.getInstance().getCurVersion());
		System.out.println("Dialog: " + shadowOf(signIn).getMessage() + " [" + signIn.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] [" + signIn.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
		System.out.println("Clicking \"" + signIn.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "\"");
		// The negative button signs in as a guest, after which StartActivity queues the game host.
		signIn.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		until(() -> shadowOf(start).peekNextStartedActivity() != null);
		System.out.println("Signed in as " + GameCaffSDK.getUserInfo(start).getUsername() + " (uid " + GameCaffSDK.getUserInfo(start).getUid() + ")");
		Intent game = shadowOf(start).getNextStartedActivity();
		screen("GameHostActivity", Robolectric.buildActivity(GameHostActivity.class, game).setup().get());
	}

	private static void screen(String name, Activity activity) {
		System.out.println(name + " shows:");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Skipping a view that is not visible also skips its whole subtree, so hidden layers print
	 * nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Buttons print in brackets; other text prints with each line break followed by the
			// same two-space indent as its first line.
			System.out.println("  " + (view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText().toString().replace("\n", "\n  ")));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
