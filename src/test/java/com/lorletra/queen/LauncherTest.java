/*
 * Tests the launcher flow from StartActivity through permission handling, the version check, the
 * resource download and unzip, to guest sign-in and the game host. Each test writes versions.json
 * and zips into the served folder through Harness, launches StartActivity, waits with
 * Harness.until for the activity it queues, and builds that activity from the intent by hand. A
 * fresh local version reads as 1000, so server versions at or below it are ignored and newer ones
 * are downloaded in list order. Download progress, version and signed-in user live in statics that
 * Harness.reset clears before each test.
 */
package com.lorletra.queen;

import static com.lorletra.queen.Harness.PRELOAD;
import static com.lorletra.queen.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GameHostActivity;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * apkData for a plain resource update: downloadType 0 shows the ensure button, and apkSize 3
	 * is shown as about 3M in the size tip.
	 */
	private static final String RES_UPDATE = "{\"url\":\"\",\"apkSize\":\"3\",\"downloadType\":0}";
	/**
	 * Kept as a field so cancelClosesTheLauncherAndTheUpdate can check that the launcher behind
	 * the update screen finishes too.
	 */
	private StartActivity start;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
	}

	/**
	 * Without the grant, StartActivity asks for storage permission first and the version check
	 * waits for the answer.
	 */
	private StartActivity launch(boolean granted) {
		if (granted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/** Launches with newer versions on the server and opens the update screen it asks for. */
	private DownloadActivity launchUpdate() throws Exception {
		return launchUpdateScreen().get();
	}

	/**
	 * Returns the controller, not the activity, so a test can destroy the update screen while its
	 * download still runs.
	 */
	private ActivityController<DownloadActivity> launchUpdateScreen() throws Exception {
		start = launch(true);
		until(() -> shadowOf(start).peekNextStartedActivity() != null);
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DownloadActivity.class, intent).setup();
	}

	private static String text(DownloadActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(DownloadActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void signInAsGuest() throws Exception {
		AlertDialog dialog = Harness.shownDialog();
		// Checks the login-choice message before pressing its negative button, the guest login.
		assertEquals("請選擇登入方式", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void grantedLaunchKeepsNewerVersionsAndOpensTheUpdate() throws Exception {
		Harness.versions(RES_UPDATE, "999", "old.zip", "1001", "a.zip", "1002", "b.zip");
		DownloadActivity download = launchUpdate();
		// 999 is not newer than the local 1000 and is dropped; 1001 and 1002 stay in list order,
		// and their URLs carry the BASE prefix that Harness.versions adds.
		assertEquals(Arrays.asList("1001", "1002"), StartActivity.getVersionList());
		assertEquals(Arrays.asList(Harness.BASE + "a.zip", Harness.BASE + "b.zip"), StartActivity.getZipDownList());
		assertEquals("启禀陛下,可以更新咯,咱们更新一下吧~", text(download, R.id.noticeTxt));
		assertEquals("（约3M,建议wifi环境下下载）", text(download, R.id.apkSizeTxt));
	}

	@Test
	public void refusedPermissionShowsItsDialogAndSettingsAsksAgainOnReturn() throws Exception {
		start = launch(false);
		// Permission is requested with request code 1, the code the denial below is delivered
		// under.
		assertEquals(1, shadowOf(start).getLastRequestedPermission().requestCode);
		start.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("陛下,我們需要一些存儲權限喲", shadowOf(dialog).getMessage().toString());

		shadowOf(start).clearNextStartedActivities();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> shadowOf(start).peekNextStartedActivity() != null);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(start).getNextStartedActivity().getAction());
		shadowOf(start).clearNextStartedActivities();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Harness.versions(RES_UPDATE, "1001", "a.zip");
		// After a denial, returning from settings with the permission granted must run the version
		// check again and reach the update screen.
		start.onRestart();
		until(() -> shadowOf(start).peekNextStartedActivity() != null);
		assertEquals(DownloadActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void afterADeclinedLaunchTheNextLauncherGetsItsOwnPermissionDialog() throws Exception {
		start = launch(false);
		start.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		// Declining the permission dialog and then the next dialog finishes the launcher.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Harness.shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until(() -> start.isFinishing());

		StartActivity again = launch(false);
		again.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		// The new launcher's permission dialog must be attached to the new activity, not to the
		// finished one.
		assertSame(again, ((ContextWrapper) Harness.shownDialog().getContext()).getBaseContext());
	}

	@Test
	public void upToDateSignsInAndOpensTheGame() throws Exception {
		// Neither version is newer than the local 1000, so no update screen opens and the launcher
		// goes straight to sign-in.
		Harness.versions(RES_UPDATE, "999", "old.zip", "1000", "same.zip");
		start = launch(true);
		signInAsGuest();
		until(() -> shadowOf(start).peekNextStartedActivity() != null);
		Intent game = shadowOf(start).getNextStartedActivity();
		assertEquals(GameHostActivity.class.getName(), game.getComponent().getClassName());
		// The game host gets the game URL and preload path from DownloadActivity's static values
		// as intent extras.
		assertEquals(DownloadActivity.gameUrl, game.getStringExtra("gameUrl"));
		assertEquals(DownloadActivity.preloadPath, game.getStringExtra("preloadPath"));
		assertTrue(com.bradanix.GameCaffSDK.getUserInfo(start).getUid() > 0);
	}

	@Test
	public void twoNewerVersionsDownloadUnzipApplyDeletesAndWriteEachVersion() throws Exception {
		Harness.write(new File(PRELOAD + "old.txt"), new byte[]{1});
		// a.zip's up.json lists old.txt, which must be deleted, and a path above PRELOAD, whose
		// file must be left in place as asserted below.
		Harness.zip("a.zip", "a.txt", "first", "up.json", "{\"del\":[\"old.txt\", \"../outside.txt\"]}");
		Harness.zip("b.zip", "sub/b.txt", "second");
		Harness.write(new File(PRELOAD + "../outside.txt"), new byte[]{1});
		Harness.versions(RES_UPDATE, "1001", "a.zip", "1002", "b.zip");
		DownloadActivity download = launchUpdate();
		download.findViewById(R.id.ensureBtn).performClick();
		// Clicking ensure hides the button at once.
		assertFalse(shown(download, R.id.ensureBtn));
		signInAsGuest();
		// Both zips are applied in order and the local version ends at the last one, 1002; the
		// downloaded zip is removed after unzipping.
		assertEquals("1002", Tools.getInstance().getCurVersion());
		assertEquals("first", new String(Files.readAllBytes(new File(PRELOAD + "a.txt").toPath())));
		assertEquals("second", new String(Files.readAllBytes(new File(PRELOAD + "sub/b.txt").toPath())));
		assertFalse(new File(PRELOAD + "old.txt").exists());
		assertTrue(new File(PRELOAD + "../outside.txt").exists());
		assertFalse(new File(PRELOAD + "a.zip").exists());
		assertEquals(View.GONE, download.findViewById(R.id.downloadLayer).getVisibility());
	}

	@Test
	public void updateGoesOnWhenItsScreenIsDestroyedMidDownload() throws Exception {
		Harness.zip("a.zip", "a.txt", "first");
		Harness.versions(RES_UPDATE, "1001", "a.zip");
		ActivityController<DownloadActivity> controller = launchUpdateScreen();
		controller.get().findViewById(R.id.ensureBtn).performClick();
		// Destroying the update screen must not stop the download; sign-in still follows and the
		// version becomes 1001.
		controller.destroy();
		signInAsGuest();
		assertEquals("1001", Tools.getInstance().getCurVersion());
		assertEquals("first", new String(Files.readAllBytes(new File(PRELOAD + "a.txt").toPath())));
	}

	@Test
	public void interruptedDownloadResumesWithRange() throws Exception {
		byte[] zip = Harness.zip("r.zip", "r.txt", "resumed");
		// Only the first 40 bytes of the zip sit in PRELOAD, and the saved progress says 40 of the
		// full length, so the download must continue from byte 40.
		Harness.write(new File(PRELOAD + "r.zip"), Arrays.copyOf(zip, 40));
		Tools.getInstance().verifyVersionExists();
		Tools.getInstance().saveDownloadResProgress("r.zip", 40, zip.length, false);
		Harness.versions(RES_UPDATE, "1001", "r.zip");
		DownloadActivity download = launchUpdate();
		download.findViewById(R.id.ensureBtn).performClick();
		signInAsGuest();
		// The served zip's length is the end of the range, so for this zip the server must have
		// seen bytes=40-<zip length>.
		assertTrue(UpdateServer.ranges.contains("bytes=40-" + zip.length));
		assertEquals("resumed", new String(Files.readAllBytes(new File(PRELOAD + "r.txt").toPath())));
		assertEquals("1001", Tools.getInstance().getCurVersion());
	}

	@Test
	public void corruptZipShowsItsTip() throws Exception {
		byte[] noise = new byte[20000];
		// A fixed seed gives the same bytes every run, and ISO-8859-1 maps each byte to one
		// character, so the entry barely compresses.
		new Random(1).nextBytes(noise);
		byte[] zip = Harness.zip("c.zip", "c.bin", new String(noise, "ISO-8859-1"));
		// Overwrites the zip Harness.zip just served with its first half, so the download
		// completes but cannot be unzipped.
		Harness.write(new File(Harness.SERVED, "c.zip"), Arrays.copyOf(zip, zip.length / 2));
		Harness.versions(RES_UPDATE, "1001", "c.zip");
		DownloadActivity download = launchUpdate();
		download.findViewById(R.id.ensureBtn).performClick();
		until(() -> text(download, R.id.noticeTxt).equals("異常錯誤,錯誤碼-1004"));
		assertFalse(shown(download, R.id.updateProgress));
		// After the error the local version stays at 1000 and the progress bar is hidden.
		assertEquals("1000", Tools.getInstance().getCurVersion());
	}

	@Test
	public void storeUpdateOpensTheStoreOrToasts() throws Exception {
		// downloadType 1 with no resource versions means an app update through the store, so only
		// the update button shows.
		Harness.versions("{\"url\":\"\",\"apkSize\":\"50\",\"downloadType\":1}");
		DownloadActivity download = launchUpdate();
		assertTrue(shown(download, R.id.updateBtn));
		assertFalse(shown(download, R.id.ensureBtn));
		assertEquals("(即將前往google play下載)", text(download, R.id.apkSizeTxt));
		download.findViewById(R.id.updateBtn).performClick();
		// The test expects this toast because nothing handles the store or browser intent in this
		// environment.
		assertEquals("陛下,您沒安裝應用市場，連瀏覽器也沒有", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noticeAndLowSpaceShowTheirTipWithoutButtons() throws Exception {
		// With a downloadType that is neither 0 nor 1, the url text is shown as the notice and no
		// button appears.
		Harness.versions("{\"url\":\"伺服器維護中\",\"apkSize\":\"0\",\"downloadType\":10086}");
		DownloadActivity notice = launchUpdate();
		until(() -> text(notice, R.id.noticeTxt).equals("伺服器維護中"));
		assertFalse(shown(notice, R.id.ensureBtn) || shown(notice, R.id.cancelBtn) || shown(notice, R.id.updateBtn));

		// A downloadTotalSize of 100000000 bytes must be more than the reported free storage, so
		// the low-space tip replaces the buttons.
		Harness.versions("{\"url\":\"\",\"apkSize\":\"3\",\"downloadType\":0,\"downloadTotalSize\":100000000}", "1001", "a.zip");
		DownloadActivity full = launchUpdate();
		until(() -> text(full, R.id.noticeTxt).equals("陛下,您的存儲空間已經不夠存儲我們這次更新的資源了哦.."));
		assertFalse(shown(full, R.id.ensureBtn) || shown(full, R.id.cancelBtn));
	}

	@Test
	public void cancelClosesTheLauncherAndTheUpdate() throws Exception {
		Harness.versions(RES_UPDATE, "1001", "a.zip");
		DownloadActivity download = launchUpdate();
		// Cancel must finish both the update screen and the launcher that opened it.
		download.findViewById(R.id.cancelBtn).performClick();
		assertTrue(download.isFinishing());
		assertTrue(start.isFinishing());
	}
}
