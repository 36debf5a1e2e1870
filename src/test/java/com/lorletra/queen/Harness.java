package com.lorletra.queen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.xindong.tyrantdb.TyrantdbGameTracker;

import it.partytrack.sdk.Track;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.PassportServer;
import stubs.UpdateServer;

/**
 * Shared by the tests: the stand-in servers on the ports the app's settings name, a clean state
 * per test, zips and version lists for the update server, and waiting on the main looper.
 */
public final class Harness {
	public static final File SERVED = new File("target/update-server");
	public static final String PRELOAD = "/sdcard/.hdyxnddhg/gameres/http/res.game.example/gong3_micro/";
	public static final String BASE = "http://127.0.0.1:18080/";
	private static boolean started = false;

	/** Starts the servers once and clears what a previous test left: files, singletons, logs. */
	public static void reset() throws Exception {
		if (!started) {
			SERVED.mkdirs();
			try {
				UpdateServer.start(18080, SERVED);
				PassportServer.start(18081);
			} catch (BindException alreadyRunning) {
			}
			started = true;
		}
		delete(new File("data"));
		delete(new File("/sdcard/.hdyxnddhg"));
		setStatic(Tools.class, "selfInstance", null);
		setStatic(com.bradanix.xdsdk.CometPassport.class, "instance", null);
		setStatic(com.bradanix.xdsdk.FacebookHelper.class, "instance", null);
		setStatic(com.bradanix.xdsdk.GoogleHelper.class, "mEmail", null);
		setStatic(com.bradanix.xdsdk.GoogleHelper.class, "mGoogleApiClient", null);
		setStatic(com.bradanix.IabPayment.class, "instance", null);
		com.bradanix.GameCaffSDK.lastClick = 0L;
		UpdateServer.ranges.clear();
		TyrantdbGameTracker.log.clear();
		Track.log.clear();
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	public static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(50);
		}
		fail("condition not reached");
	}

	/** Waits for the latest alert dialog to show, and returns it. */
	public static AlertDialog shownDialog() throws Exception {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Writes versions.json: the apkData object, then version/zip-name pairs. */
	public static void versions(String apkData, String... pairs) throws Exception {
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			list.append(i == 0 ? "" : ",").append("{\"version\":\"").append(pairs[i]).append("\",\"url\":\"").append(BASE).append(pairs[i + 1]).append("\"}");
		}
		write(new File(SERVED, "versions.json"), ("{\"apkData\":" + apkData + ",\"versions\":[" + list + "]}").getBytes(StandardCharsets.UTF_8));
	}

	/** A zip of name/content pairs, served under name. */
	public static byte[] zip(String name, String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		write(new File(SERVED, name), bytes.toByteArray());
		return bytes.toByteArray();
	}

	public static void write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		file.delete();
	}
}
