/*
 * Signs a user into the passport server and caches the account in SP under the Constants keys.
 * showSignIn either reports a stored account at once or shows a dialog. The dialog's guest button
 * calls request directly, and its Google buttons hand off to GoogleHelper; signWithGoogle and
 * guestbindingwithGoogle send the Google email on. request fetches the account JSON off the UI
 * thread, stores it, and calls the delegate saved by the last showSignIn. The shared instance
 * holds appId, used to build every URL, and that delegate.
 */
package com.bradanix.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import com.bradanix.GCUserInfo;
import com.bradanix.GameCaffSDK;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Passport: signs the user in on the passport server (config gamecaff_host), by Google or as a
 * guest, and keeps the account in SP. The server answers {"uid","username","token"}.
 */
public class CometPassport {
	private static final String TAG = "SDK: CometPassport";
	private static final String GUEST_API = "http://%s/%s/guest?";
	private static CometPassport instance = null;

	private String appId = "";
	private String appKey = "";
	private String fuid = "";
	/**
	 * Delegate of the last showSignIn. request tells it once an account is stored, and a failed
	 * request reopens the dialog with it.
	 */
	private GameCaffSDK.SignInDelegete delegete = null;

	public static CometPassport model() {
		if (instance == null) {
			instance = new CometPassport();
		}
		return instance;
	}

	/**
	 * Must run before any sign-in request, since every URL is built with appId, which starts
	 * empty.
	 */
	public void setAppInfo(Activity ctx, String appId, String appKey, String fuid) {
		this.appId = appId;
		this.appKey = appKey;
		this.fuid = fuid;
		ThirdParty.startUp(ctx, fuid);
	}

	/**
	 * A stored account signs in at once unless change is set. Otherwise a dialog offers Google or
	 * guest sign-in, and binding to Google when the stored account is a guest.
	 */
	public void showSignIn(final Activity ctx, GameCaffSDK.SignInDelegete delegete, boolean change) {
		this.delegete = delegete;
		// A nonzero stored uid counts as a signed-in account. change forces the dialog, as after a
		// failed request.
		if (!change && SP.getInt(ctx, Constants.UID, 0) != 0) {
			delegete.didPassport();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setCancelable(false)
				.setMessage(text(ctx, "SIGN_IN_INFO"))
				.setPositiveButton(text(ctx, "SIGN_IN_GOOGLE"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GoogleHelper.getUsername(ctx);
					}
				})
				.setNegativeButton(text(ctx, "SIGN_IN_GUEST"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The guest id is made once and kept in SP, so repeated guest sign-ins
						// send the same id.
						String guestId = SP.getString(ctx, Constants.GUEST_ID, "");
						if (guestId.isEmpty()) {
							guestId = UUID.randomUUID().toString();
							SP.putString(ctx, Constants.GUEST_ID, guestId);
						}
						// Uri.encode keeps the id's characters from breaking the query string.
						request(ctx, String.format(GUEST_API, XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_TXWYSDK_HOST), appId) + "guestid=" + Uri.encode(guestId));
					}
				});
		// Binding is offered only to a stored account with no email, which is how a guest account
		// looks here.
		if (SP.getInt(ctx, Constants.UID, 0) != 0 && SP.getString(ctx, Constants.EMAIL, "").isEmpty()) {
			builder.setNeutralButton(text(ctx, "SIGN_IN_BIND"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GoogleHelper.getEmail(ctx);
				}
			});
		}
		builder.show();
	}

	public void signOut(Activity ctx) {
		// Only an account with a stored email, that is a Google one, is also signed out of Google.
		if (!SP.getString(ctx, Constants.EMAIL, "").isEmpty()) {
			GoogleHelper.logout(ctx);
		}
		// A uid of 0 is what makes showSignIn and getPassportInfo treat the user as signed out.
		// GUEST_ID is kept, so a new guest sign-in reuses the same id.
		SP.putInt(ctx, Constants.UID, 0);
		SP.putString(ctx, Constants.USERNAME, "");
		SP.putString(ctx, Constants.TOKEN, "");
		SP.putString(ctx, Constants.EMAIL, "");
	}

	public GCUserInfo getPassportInfo(Activity ctx) {
		int uid = SP.getInt(ctx, Constants.UID, 0);
		// Returns null while no account is stored (uid 0).
		if (uid == 0) {
			return null;
		}
		return new GCUserInfo(uid, SP.getString(ctx, Constants.USERNAME, ""), SP.getString(ctx, Constants.TOKEN, ""), SP.getString(ctx, Constants.EMAIL, ""));
	}

	public void signWithGoogle(Activity ctx, String email) {
		request(ctx, googleApi(ctx) + "email=" + Uri.encode(email));
	}

	/**
	 * Binds the stored guest account to the Google email; the server keeps its uid.
	 */
	public void guestbindingwithGoogle(Activity ctx, String email) {
		// The stored uid and token go with the email so the server can tie the guest account to
		// it.
		request(ctx, googleApi(ctx) + "email=" + Uri.encode(email) + "&uid=" + SP.getInt(ctx, Constants.UID, 0)
				+ "&token=" + Uri.encode(SP.getString(ctx, Constants.TOKEN, "")));
	}

	private String googleApi(Activity ctx) {
		// GoogleHelper's API string is formatted with host and appId the same way as GUEST_API,
		// then email= is appended.
		return String.format(GoogleHelper.getGoogleApi(ctx), XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_TXWYSDK_HOST), appId);
	}

	private static String text(Activity ctx, String name) {
		// Looks up the app's string resource by name; a missing name gives id 0, for which
		// getString throws.
		return ctx.getString(XDHelper.getIdentifier(ctx, name, "string"));
	}

	/**
	 * Asks the passport server off the UI thread, stores the account, then tells the delegate.
	 * A failure shows a toast and the sign-in dialog again.
	 */
	private void request(final Activity ctx, final String address) {
		LogUtil.d(TAG, "request " + address);
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject account = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
					// Only the connect is bounded, at 5 seconds.
					conn.setConnectTimeout(5000);
					// Any status other than 200 leaves account null, so it takes the failure path.
					if (conn.getResponseCode() == 200) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						// Reads the whole body in 1 KB chunks before parsing it as UTF-8 JSON.
						for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
						account = new JSONObject(out.toString("UTF-8"));
					}
					conn.disconnect();
				} catch (Exception e) {
					// Network and JSON errors are printed, and account stays null, so they take
					// the failure path as well.
					e.printStackTrace();
				}
				final JSONObject result = account;
				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result == null) {
							Toast.makeText(ctx, text(ctx, "SIGN_IN_FAIL"), Toast.LENGTH_SHORT).show();
							// Reopens the dialog with change set, so the stored account is not
							// reported in place of a new sign-in.
							showSignIn(ctx, delegete, true);
							return;
						}
						// optInt and optString store 0 and "" for missing fields. A reply without
						// an email therefore leaves the account looking like a guest, and binding
						// is offered later.
						SP.putInt(ctx, Constants.UID, result.optInt("uid"));
						SP.putString(ctx, Constants.USERNAME, result.optString("username"));
						SP.putString(ctx, Constants.TOKEN, result.optString("token"));
						SP.putString(ctx, Constants.EMAIL, result.optString("email"));
						// delegete is null only if request runs before any showSignIn.
						if (delegete != null) {
							delegete.didPassport();
						}
					}
				});
			}
		}).start();
	}
}
