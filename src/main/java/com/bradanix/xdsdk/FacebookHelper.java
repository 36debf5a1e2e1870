/*
 * Sends app events and purchases to Facebook, and shares a bitmap through Facebook's share dialog.
 * Each public call goes through start. start initializes the Facebook SDK on first use from the
 * configured app id. With no id configured, each call does nothing, and sharing reports false. The
 * singleton keeps the callback manager of the last share, so the host's onActivityResult can route
 * the dialog's result back to its delegate.
 */
package com.bradanix.xdsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.bradanix.GameCaffSDK;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Facebook app events and photo sharing. Nothing is sent while config facebook_app_id is empty.
 */
public class FacebookHelper {
	private static FacebookHelper instance = null;
	/**
	 * Set only by feedWithImage; until the first share it is null and onActivityResult returns
	 * false.
	 */
	private CallbackManager callbackManager = null;

	public static FacebookHelper model() {
		if (instance == null) {
			instance = new FacebookHelper();
		}
		return instance;
	}

	/**
	 * Starts the Facebook SDK with the configured app id; false when none is configured.
	 */
	private boolean start(Activity ctx) {
		String appId = XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_FACEBOOK_APP_ID);
		// An empty id, which getThirdParty gives when neither a string resource nor meta-data has
		// that name, skips every Facebook call.
		if (appId.isEmpty()) {
			return false;
		}
		// Initializes once per process; later calls keep the first app id.
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.setApplicationId(appId);
			FacebookSdk.sdkInitialize(ctx.getApplicationContext());
		}
		return true;
	}

	private void logEvent(Activity ctx, String event, Bundle params) {
		if (start(ctx)) {
			AppEventsLogger.newLogger(ctx).logEvent(event, params);
		}
	}

	public boolean onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
		// True only when the share dialog's callback manager took the result.
		return callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void completedRegistration(Activity ctx) {
		logEvent(ctx, AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, null);
	}

	public void evtCompletedTutorial(Activity ctx) {
		logEvent(ctx, AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, null);
	}

	public void trackAccount(Activity ctx, String svrId, Integer level) {
		Bundle params = new Bundle();
		// level is boxed, so a null level is sent as the text "null".
		params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, String.valueOf(level));
		params.putString("svrId", svrId);
		logEvent(ctx, AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
	}

	public void onChargeSuccess(Activity ctx, float price, String currency) {
		if (start(ctx)) {
			// The float is widened to double before BigDecimal. Currency.getInstance throws on a
			// code it does not know, such as the empty currency SkuDetails gives a product with no
			// one-time offer.
			AppEventsLogger.newLogger(ctx).logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency));
		}
	}

	public void evtUnlockedAchievement(Activity ctx, String name) {
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, name);
		logEvent(ctx, AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, params);
	}

	/**
	 * Shares the picture in Facebook's share dialog; the delegate hears whether it was posted.
	 */
	public void feedWithImage(Activity ctx, Bitmap bitmap, final GameCaffSDK.feedDelegete delegete) {
		if (!start(ctx)) {
			// With Facebook not configured, the delegate hears false at once and no dialog opens.
			delegete.didFeed(false);
			return;
		}
		SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(new SharePhoto.Builder().setBitmap(bitmap).build()).build();
		ShareDialog dialog = new ShareDialog(ctx);
		// False when the dialog cannot show photo content on this device; the delegate hears false
		// without a dialog.
		if (!dialog.canShow(content)) {
			delegete.didFeed(false);
			return;
		}
		// A fresh callback manager per share replaces the last one, so only the latest share's
		// result reaches its delegate.
		callbackManager = CallbackManager.Factory.create();
		dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				delegete.didFeed(true);
			}

			@Override
			public void onCancel() {
				delegete.didFeed(false);
			}

			@Override
			public void onError(FacebookException error) {
				delegete.didFeed(false);
			}
		});
		// The outcome arrives later through the host's onActivityResult and the callback above,
		// each path calling didFeed once.
		dialog.show(content);
	}
}
