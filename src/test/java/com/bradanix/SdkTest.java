/*
 * Covers guest sign-in, binding a guest to a Google account, repeated Google sign-in, language
 * change, the exit dialog, the store-review dialog and unset configuration, each on a fresh
 * StartActivity. Dialogs are found through Harness.shownDialog, and click idles the main looper
 * after each press so callbacks posted by the button run before the next step. Tests that need a
 * user first go through signInAsGuest, which sets the app info and waits for the sign-in callback.
 * Google results are fed back with Robolectric's receiveResult on the intent the activity started
 * for a result.
 */
package com.bradanix;

import static com.lorletra.queen.Harness.shownDialog;
import static com.lorletra.queen.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.bradanix.xdsdk.CometPassport;
import com.bradanix.xdsdk.XDHelper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.lorletra.queen.Harness;
import com.lorletra.queen.StartActivity;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import it.partytrack.sdk.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	private StartActivity activity;
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(activity).clearNextStartedActivities();
	}

	/**
	 * Idling after the click runs whatever the button posted to the main looper, so the next
	 * dialog or callback is already there when the test looks for it.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void signInAsGuest() throws Exception {
		// An empty channel here leaves the trackers with nothing to log for the channel, which
		// unsetConfigIsEmptyAndKeepsTheTrackersOff relies on.
		GameCaffSDK.setAppInfo(activity, "10042", "queen", "", "zh_TW");
		GameCaffSDK.signIn(activity, () -> heard.add("didPassport"));
		// The negative button of the sign-in choice dialog is the guest login.
		click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
		until(() -> heard.contains("didPassport"));
	}

	@Test
	public void guestSignInGivesUserInfoUntilSignOut() throws Exception {
		signInAsGuest();
		GCUserInfo user = GameCaffSDK.getUserInfo(activity);
		assertTrue(user.getUid() > 0);
		assertTrue(user.getUsername().startsWith("guest"));
		assertEquals("", user.getEmail());

		// No until here: when a user is already signed in, signIn is expected to call back at once
		// without showing a dialog.
		GameCaffSDK.signIn(activity, () -> heard.add("again"));
		assertTrue(heard.contains("again"));
		GameCaffSDK.signOut(activity);
		assertNull(GameCaffSDK.getUserInfo(activity));
	}

	@Test
	public void guestBindsToTheGoogleEmailAndKeepsItsUid() throws Exception {
		signInAsGuest();
		int guestUid = GameCaffSDK.getUserInfo(activity).getUid();
		heard.clear();
		// The third argument true opens the sign-in choice for binding; its neutral button starts
		// the Google picker with request code 1001, not the 1000 of a plain Google sign-in.
		CometPassport.model().showSignIn(activity, () -> heard.add("bound"), true);
		click(shownDialog(), DialogInterface.BUTTON_NEUTRAL);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1001, picker.requestCode);

		Intent result = new Intent();
		// The Google sign-in library reads the account and status from these two extras, so the
		// result looks like a successful picker answer.
		result.putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"id\":\"g7\",\"email\":\"queen@example.com\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"o7\",\"grantedScopes\":[]}"));
		result.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
		until(() -> heard.contains("bound"));
		GCUserInfo user = GameCaffSDK.getUserInfo(activity);
		// Binding keeps the guest's uid and only adds the Google email.
		assertEquals(guestUid, user.getUid());
		assertEquals("queen@example.com", user.getEmail());
	}

	@Test
	public void googleSignInOpensAgainOnTheSameActivity() throws Exception {
		// Two rounds check that a cancelled picker result does not block a second sign-in attempt
		// on the same activity.
		for (int i = 0; i < 2; i++) {
			CometPassport.model().showSignIn(activity, () -> heard.add("signed"), true);
			click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(1000, picker.requestCode);
			shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		}
	}

	@Test
	public void setLanguageChangesTheResourcesLocale() {
		// The language is given as language_country with an underscore; en_US must become
		// Locale.US as the first resource locale.
		GameCaffSDK.setLanguage(activity, "en_US");
		assertEquals(Locale.US, activity.getResources().getConfiguration().getLocales().get(0));
	}

	@Test
	public void backPressAsksWithItsStringsAndConfirmGoesHome() throws Exception {
		activity.onBackPressed();
		AlertDialog dialog = shownDialog();
		assertEquals("陛下，確定要離開遊戲嗎？", shadowOf(dialog).getMessage().toString());
		assertEquals("確定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Confirming exit starts the home screen instead of finishing the activity.
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void reviewAlertButtonsReachTheListener() throws Exception {
		GameCaffSDK.storeReviewListener listener = new GameCaffSDK.storeReviewListener() {
			public void onClickReview() { heard.add("review"); }
			public void onClickWait() { heard.add("wait"); }
			public void onClickRefuse() { heard.add("refuse"); }
		};
		// The review dialog is shown once per button, and each press must reach its own listener
		// method in the order pressed.
		for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
			GameCaffSDK.storeReview(activity, listener);
			click(shownDialog(), button);
		}
		assertEquals(List.of("review", "wait", "refuse"), heard);
		// The first activity queued during the loop is expected to be the store page for the app's
		// package.
		assertEquals("https://play.google.com/store/apps/details?id=com.lorletra.queen", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void unsetConfigIsEmptyAndKeepsTheTrackersOff() throws Exception {
		// An unset key reads as an empty string, while gamecaff_host has a default that matches
		// the port Harness.reset starts the passport server on.
		assertEquals("", XDHelper.getThirdParty(activity, "gamecaff_tyrant"));
		assertEquals("127.0.0.1:18081", XDHelper.getThirdParty(activity, "gamecaff_host"));
		signInAsGuest();
		GameCaffSDK.evtCreateRole(activity);
		GameCaffSDK.trackAccount(activity, "s1", 5);
		// With no tracker keys configured, events after sign-in log nothing in either tracker.
		assertTrue(TyrantdbGameTracker.log.isEmpty());
		assertTrue(Track.log.isEmpty());
	}
}
