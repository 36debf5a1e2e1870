/*
 * Drives Google sign-in in two passes. getUsername and getEmail first open the Google sign-in
 * screen through signIn, and the result comes back through onActivityResult. That method caches
 * the account email in the static mEmail and calls the same entry method again. On that second
 * pass CometPassport performs the login (getUsername) or the guest binding (getEmail). The static
 * mGoogleApiClient is shared by signIn and logout, and logout replaces it with a client that
 * clears the default account and resets mEmail once connected.
 */
package com.bradanix.xdsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;

public class GoogleHelper {

	/**
	 * Returns a fixed template with two %s placeholders; the ctx argument is not read.
	 */
	@NonNull
	public static String getGoogleApi(Activity ctx) {
		return "http://%s/%s/gms?";
	}
	/**
	 * On the first call mEmail is null, so sign-in opens under request code 1000. After a
	 * successful result, onActivityResult calls back in, and the non-null email takes the
	 * signWithGoogle branch. Exceptions are printed and swallowed, so the caller never sees a
	 * failure.
	 */
	public static void getUsername(Activity ctx) {
		try {
			if (mEmail == null) {
				LogUtil.d(TAG, "getUsername");
				signIn(ctx, REQUEST_CODE_PICK_ACCOUNT);
			} else {
				LogUtil.d(TAG, "signWithGoogle");
				CometPassport.model().signWithGoogle(ctx,mEmail);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same round trip as getUsername, but with request code 1001 and ending in
	 * guestbindingwithGoogle.
	 */
	public static void getEmail(Activity ctx) {
		try {
			if (mEmail == null) {
				LogUtil.d(TAG, "getEmail");
				signIn(ctx, REQUEST_CODE_BIND_ACCOUNT);
			} else {
				LogUtil.d(TAG, "guestbindingwithGoogle");
				CometPassport.model().guestbindingwithGoogle(ctx,mEmail);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The host Activity has to forward its results here. personEmail stays "" when sign-in fails
	 * or returns no account; then mEmail stays null and sign-in opens again.
	 */
	public static void onActivityResult(Activity ctx, int requestCode, int
			resultCode, Intent data) {
		LogUtil.d("requestCode",requestCode+"-"+resultCode);
		String personEmail = "";
		// This parsing runs for every forwarded request code. So the account id is stored in SP
		// for any result that parses as a successful sign-in, not only for codes 1000 and 1001.
		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
		if (result != null && result.isSuccess()) {
			Log.d(TAG, "GoogleSignInResult:" + result.isSuccess());
			GoogleSignInAccount acct = result.getSignInAccount();
			if (acct != null) {
				personEmail = acct.getEmail();
				String personId = acct.getId();
				SP.putString(ctx, Constants.GOOGLE_OPENID, personId);
				LogUtil.d(TAG, "GoogleHelper--------personId:" + personId);
				LogUtil.d(TAG, "GoogleHelper--------personEmail:" + personEmail);
			} else {
				LogUtil.d(TAG, "GoogleHelper-----GoogleSignInAccount is null !!");
			}
		}if (requestCode == REQUEST_CODE_PICK_ACCOUNT&&resultCode ==Activity.RESULT_OK) {
			mEmail =TextUtils.isEmpty(personEmail) ? null : personEmail ;
			if (!TextUtils.isEmpty(mEmail)) {
				SP.putString(ctx, Constants.EMAIL, mEmail);
			}
			getUsername(ctx);

		}
		if(requestCode == REQUEST_CODE_BIND_ACCOUNT &&resultCode ==Activity.RESULT_OK){
			mEmail =TextUtils.isEmpty(personEmail) ? null : personEmail ;
			getEmail(ctx);
		}
	}
	/**
	 * These request codes tell the two flows apart in onActivityResult, so the host must pass back
	 * the code it received unchanged.
	 */
	private static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	private static final int REQUEST_CODE_BIND_ACCOUNT = 1001;
	/**
	 * Shared by signIn and logout, and replaced by whichever of them builds a client last.
	 */
	private static  GoogleApiClient mGoogleApiClient = null;
	/***
	 * 打开google登陆界面
	 * @param requestCode
	 */
	private static void signIn(Activity ctx,int requestCode) {
		LogUtil.d(TAG, "GoogleHelper-->signIn");
		// Email and id are requested so that onActivityResult can read getEmail and getId from the
		// returned account.
		GoogleSignInOptions gso = new GoogleSignInOptions.
				Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
				.requestId()
				.build();
		FragmentActivity  fragmentActivity = null;
		if(ctx instanceof  FragmentActivity){
			fragmentActivity = (FragmentActivity)ctx;
		}
		// The client is rebuilt only when it is missing, or disconnected and built for another
		// activity: this activity already manages the one it built. ctx is expected to be a
		// FragmentActivity, otherwise null is passed to the builder and enableAutoManage.
		if (mGoogleApiClient == null || (!mGoogleApiClient.isConnected() && mGoogleApiClient.getContext() != ctx)){
			mGoogleApiClient  = new GoogleApiClient.Builder(fragmentActivity)
					.enableAutoManage(fragmentActivity, new GoogleApiClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
							LogUtil.d(TAG,"--onConnectionFailed :"+connectionResult.toString());
						}
					})
					.addApi(Auth.GOOGLE_SIGN_IN_API,gso)
					.build();
		}

		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		// requestCode travels with the intent and later selects login (1000) or binding (1001) in
		// onActivityResult.
		ctx.startActivityForResult(signInIntent, requestCode);
	}

	/**
	 * This field gates the two-pass flow: null means sign in first. onActivityResult sets it and
	 * logout's connection callback clears it.
	 */
	private static String mEmail = null;
	static final String TAG="GOOGLE_HELPER";
	public static void logout(final Activity activity) {
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestId()
				.build();
		 // Sign-out is asynchronous. mEmail stays set until onConnected fires, so a getUsername
		 // call before then still logs in with the old email.
		 mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(@Nullable Bundle bundle) {
						if(mGoogleApiClient.isConnected()){
							// Clearing the default account keeps the next sign-in from reusing the
							// previous account silently, and the client is disconnected straight
							// after.
							mGoogleApiClient.clearDefaultAccountAndReconnect();
							mGoogleApiClient.disconnect();
							mEmail = null;
						}
					}

					@Override
					public void onConnectionSuspended(int i) {

					}
				})
				.build();
		mGoogleApiClient.connect();
	}
}
