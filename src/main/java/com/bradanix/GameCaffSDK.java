/*
 * A static front end the game calls for account, payment, product lookup, event tracking,
 * language, bug reports, store review and image sharing; each method logs and then forwards to a
 * helper such as CometPassport's model, IabPayment, ProductQuery, ThirdParty, FacebookHelper or
 * XDHelper. Sign-in, sign-out and user info all go through the same CometPassport model object.
 * Only one IabPayment purchase is started at a time, and activity results are offered first to
 * FacebookHelper and then to a purchase in progress. The tracking methods store a flag in SP
 * before notifying ThirdParty or FacebookHelper.
 */
package com.bradanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.bradanix.billing.SkuDetails;
import com.bradanix.xdsdk.CometPassport;
import com.bradanix.xdsdk.CometUtility;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.FacebookHelper;
import com.bradanix.xdsdk.ProductQuery;
import com.bradanix.xdsdk.ThirdParty;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;

import java.util.List;
import java.util.Locale;

public class GameCaffSDK {
	public static final String TAG = "SDK";

	/**
	 * Applies the language before the app info, then hands the four app values to the
	 * four-argument overload.
	 */
	public static final void setAppInfo(final Activity ctx, final String appId, final String appKey, final String fuid, String langID) {
		setLanguage(ctx, langID);
		setAppInfo(ctx, appId, appKey, fuid);
	}

	public static final void setAppInfo(final Activity ctx, final String appId, final String appKey, final String fuid) {
		LogUtil.d(TAG, String.format("setAppInfo(%s, %s, %s)", appId, appKey, fuid));

		CometPassport.model().setAppInfo(ctx, appId, appKey, fuid);
	}

	public static final void signIn(final Activity ctx, final SignInDelegete delegete) {
		CometPassport.model().showSignIn(ctx, delegete, false);

	}

	public static final void signOut(final Activity ctx) {
		CometPassport.model().signOut(ctx);
	}

	public static final GCUserInfo getUserInfo(final Activity ctx) {
		return CometPassport.model().getPassportInfo(ctx);
	}

	/**
	 * Returns true when either handler consumed the result; because of the short-circuit,
	 * IabPayment is asked only when FacebookHelper returns false and a purchase instance exists.
	 */
	public static final boolean handleActivityResult(final Activity ctx, int requestCode, int resultCode, Intent data) {
		LogUtil.d(TAG, "handleActivityResult");
		return FacebookHelper.model().onActivityResult(ctx, requestCode, resultCode, data) || (IabPayment.getInstance() != null && IabPayment.getInstance().onActivityResult(requestCode, resultCode, data));
	}

	public static final void handleBackPressed(final Activity ctx) {
		LogUtil.d(TAG, "handleBackPressed");

		// Message and button texts are looked up by resource name at run time; confirming sends
		// the user to the home screen with a MAIN/HOME intent instead of finishing the activity.
		AlertDialog alertDialog = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(ctx.getString(XDHelper.getIdentifier(ctx, "MSG_QUIT_ALERT_INFO", "string"))).setPositiveButton(ctx.getString(XDHelper.getIdentifier(ctx, "ERROR_CONFIRM", "string")), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ctx.startActivity(intent);
			}
		}).setNegativeButton(ctx.getString(XDHelper.getIdentifier(ctx, "MESSAGE_UPDATE_CANCEL", "string")), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		alertDialog.show();
	}

	public static final void payWithProductID(final Activity ctx, final String productid, final String svrId, final String mark, final int level, final PaymentListener delegete) {
		XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_PAYMENT);
		LogUtil.d(TAG, String.format(Locale.CHINESE, "payWithProductID(%s, %s, %s, %d) With Google", productid, svrId, mark, level));
		// A live instance means a purchase is already underway; this second request is dropped and
		// its listener is never called.
		if (IabPayment.getInstance() != null) {
			LogUtil.d(TAG, "IabPayment is processing!");
			return;
		}

		IabPayment.payWithProductID(ctx, productid, svrId, mark, level, delegete);

	}

	public interface PaymentListener {
		void onPayment(SkuDetails skuDetails);
		void onCancel();
	}

	public interface SignInDelegete {
		void didPassport();
	}

	public static final void queryWithProducts(final Activity ctx, final List<String> productIDs, final ProductQueringListener delegete) {
		Log.d(TAG, String.format("queryWithProducts(%s)", productIDs));
		// Results are passed straight to the caller's listener, so delegete must not be null by
		// the time the query answers.
		ProductQuery.queryProducts(ctx, productIDs, new ProductQuery.ProductQueryListener() {
			@Override
			public void onQuery(List<SkuDetails> skuDetailsList) {
				delegete.onQuery(skuDetailsList);
			}
		});
	}

	public interface ProductQueringListener {
		void onQuery(List<SkuDetails> skuDetailsList);
	}

	// For Tracking

	public interface storeReviewListener {
		void onClickReview();
		void onClickWait();
		void onClickRefuse();

	}

	public static void evtCreateRole(final Activity ctx) {
		LogUtil.d(TAG, "evtCreateRole");

		// Stores the flag 1 under ROLE_CREATE before reporting the sign-in to ThirdParty.
		SP.putInt(ctx, Constants.ROLE_CREATE, 1);

		ThirdParty.didSignIn(ctx);
	}

	public static void trackAccount(final Activity ctx, final String svrId, final Integer level) {
		LogUtil.d(TAG, String.format("trackAccount(%s, %s)", svrId, level));

		// The stored value is the constant 1; the level argument itself reaches only
		// ThirdParty.trackAccount.
		SP.putInt(ctx, Constants.ROLE_LEVEL, 1);

		ThirdParty.trackAccount(ctx, svrId, level);
	}

	public static void evtCompletedTutorial(final Activity ctx) {
		LogUtil.d(TAG, "evtCompletedTutorial");

		SP.putInt(ctx, Constants.ROLE_TUTORIAL, 1);

		// The tutorial flag is saved either way, but the Facebook event is sent only when a
		// Facebook app ID is configured.
		if (!XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_FACEBOOK_APP_ID).isEmpty()) {
			FacebookHelper.model().evtCompletedTutorial(ctx);
		}

	}

	public static void evtUnlockedAchievement(final Activity ctx) {
		LogUtil.d(TAG, "evtUnlockedAchievement");
		ThirdParty.eventUnlockedAchievement(ctx);
	}

	public static void setLanguage(final Activity ctx, String langID) {
		LogUtil.d(TAG, String.format("setLanguage(%s)", langID));
		CometUtility.setLanguage(ctx, langID);
	}

	public static final void bugReport(   final Activity ctx, final String svrId, final String nickname, final String version) {
		LogUtil.d(TAG, String.format("bugReport(%s, %s, %s)", svrId, nickname, version));

		// MainActivity receives type "bugReport" plus the three values as extras, and its result
		// comes back to the caller's onActivityResult with request code 1.
		Intent tmpIntent = new Intent(ctx, MainActivity.class);
		tmpIntent.putExtra("type", "bugReport");
		tmpIntent.putExtra("svrId", svrId);
		tmpIntent.putExtra("nickname", nickname);
		tmpIntent.putExtra("version", version);

		ctx.startActivityForResult(tmpIntent, 1);
	}

	public static void storeReview(final Activity activity, storeReviewListener listener) {
		// The listener is stored in XDHelper before the alert appears so its buttons can reach it;
		// posting to the UI thread lets storeReview be called from any thread.
		XDHelper.setStoreReviewListener(listener);
		 activity.runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
				 XDHelper.showReviewAlert(activity, true);
			 }
		 });
	}

	//feedWithImage
	public static long lastClick = 0L;
	/**
	 * Passed through unchanged to FacebookHelper.feedWithImage.
	 */
	public interface feedDelegete {
		public void didFeed(boolean bSuccess);
	}

	public static final void feedWithImage(final Activity ctx, final Bitmap bmp, feedDelegete delegete) {
		LogUtil.d(TAG, "feedWithImage-onclick");

		// Throttles in whole seconds: with lastClick at 100, a tap at 102 is ignored and one at
		// 103 goes through and sets lastClick to 103. Because lastClick starts at 0, the first tap
		// always passes, and ignored taps never call delegete.
		long time = System.currentTimeMillis() / 1000;
		if (time - lastClick >= 3) { // 3 seconds
			lastClick = time;
			FacebookHelper.model().feedWithImage(ctx, bmp, delegete);
		}
	}
}
