/*
 * Drives the SDK's payment, product-query, tracking, sharing and bug-report calls from a real
 * StartActivity and checks what reaches listeners, trackers and started activities. Payment tests
 * swap the static IabPayment.clientFactory for one that returns a scripted Mockito BillingClient,
 * and tearDown puts the original factory back. Every billing callback answers synchronously inside
 * the mocked call, so purchase listeners record their results into the shared heard list in call
 * order. Harness.reset runs before each activity is built, so singletons, tracker logs and the
 * click throttle start empty in every test.
 */
package com.bradanix;

import static com.lorletra.queen.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bradanix.billing.SkuDetails;
import com.bradanix.xdsdk.FacebookHelper;
import com.lorletra.queen.Harness;
import com.lorletra.queen.StartActivity;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import it.partytrack.sdk.Track;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentTrackingTest {
	/**
	 * Captured once at class load, before any test replaces the factory; without restoring it in
	 * tearDown, later tests would keep the previous test's mock store.
	 */
	private static final IabPayment.ClientFactory PLAY_STORE = IabPayment.clientFactory;
	private StartActivity activity;
	/**
	 * Every listener callback appends a readable line here, so a test can compare an exact ordered
	 * list or poll until a line appears.
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * One entry per BillingClient the SDK asks the factory for, so its size counts clients built;
	 * the launchBillingFlow answer reports the purchase to the newest entry.
	 */
	private final List<PurchasesUpdatedListener> purchaseListeners = new ArrayList<PurchasesUpdatedListener>();

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Drops intents queued while StartActivity started up, so later getNextStartedActivity
		// calls return only what the test itself triggered.
		shadowOf(activity).clearNextStartedActivities();
	}

	@After
	public void tearDown() {
		IabPayment.clientFactory = PLAY_STORE;
	}

	/** Config values the app would have in its manifest meta-data. */
	private static void config(String... pairs) {
		// Replaces the app's whole meta-data bundle, so a second call drops the keys of the first;
		// pairs are read as key then value, and an odd count throws on the missing value.
		ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.lorletra.queen").applicationInfo;
		info.metaData = new Bundle();
		for (int i = 0; i < pairs.length; i += 2) info.metaData.putString(pairs[i], pairs[i + 1]);
	}

	private static BillingResult ok() {
		return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
	}

	/**
	 * The ProductDetails constructor that takes JSON is not public, so it is opened by reflection;
	 * the id fills productId and name, the title becomes "<id> pack", and the price is given in
	 * micros with USD.
	 */
	private static ProductDetails product(String id, long micros) throws Exception {
		Constructor<ProductDetails> make = ProductDetails.class.getDeclaredConstructor(String.class);
		make.setAccessible(true);
		return make.newInstance("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"" + id + " pack\",\"name\":\"" + id + "\",\"description\":\"\",\"skuDetailsToken\":\"t\","
				+ "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":" + micros + ",\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$\"}}");
	}

	/** Test code only: a store that answers at once and sells the products paid. */
	private BillingClient paidStore(final List<ProductDetails> products, final boolean connects) throws Exception {
		final BillingClient client = mock(BillingClient.class);
		// The purchase is fixed to product gem, order GPA.1 and token tok, whatever products the
		// store lists, so these tests only ever buy gem.
		final Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"gem\",\"purchaseState\":0,\"purchaseToken\":\"tok\"}", "sig");
		// The factory returns the same client each time but records each listener, which lets a
		// test tell from purchaseListeners how many times the SDK built a client.
		IabPayment.clientFactory = (ctx, listener) -> {
			purchaseListeners.add(listener);
			return client;
		};
		doAnswer(call -> {
			// With connects false, setup never reports back, so a purchase stays waiting on the
			// connection; secondPurchaseWhileOneRunsIsDropped relies on that.
			if (connects) ((BillingClientStateListener) call.getArgument(0)).onBillingSetupFinished(ok());
			return null;
		}).when(client).startConnection(any());
		doAnswer(call -> {
			((ProductDetailsResponseListener) call.getArgument(1)).onProductDetailsResponse(ok(), products);
			return null;
		}).when(client).queryProductDetailsAsync(any(), any());
		doAnswer(call -> {
			// The purchase is delivered before launchBillingFlow even returns, so the SDK sees a
			// completed purchase within the launch call.
			purchaseListeners.get(purchaseListeners.size() - 1).onPurchasesUpdated(ok(), List.of(purchase));
			return ok();
		}).when(client).launchBillingFlow(any(), any());
		doAnswer(call -> {
			((ConsumeResponseListener) call.getArgument(1)).onConsumeResponse(ok(), "tok");
			return null;
		}).when(client).consumeAsync(any(), any());
		return client;
	}

	/**
	 * Records "name paid id price currency" or "name cancel", so one test can tell two overlapping
	 * purchases apart by name.
	 */
	private GameCaffSDK.PaymentListener payment(final String name) {
		return new GameCaffSDK.PaymentListener() {
			public void onPayment(SkuDetails sku) { heard.add(name + " paid " + sku.getProductId() + " " + sku.getPrice() + " " + sku.getCurrency()); }
			public void onCancel() { heard.add(name + " cancel"); }
		};
	}

	@Test
	public void purchaseWithoutAStoreCancelsAndTheNextOneStarts() throws Exception {
		GameCaffSDK.payWithProductID(activity, "gem", "s1", "m", 3, payment("first"));
		// With the default factory the first purchase is expected to end in onCancel; the null
		// singleton afterwards is what lets the second call start instead of being dropped.
		until(() -> heard.contains("first cancel"));
		assertNull(IabPayment.getInstance());
		GameCaffSDK.payWithProductID(activity, "gem", "s1", "m", 3, payment("second"));
		until(() -> heard.contains("second cancel"));
	}

	@Test
	public void paidPurchaseReachesTheListenerAndTheTrackers() throws Exception {
		// Sets the TyrantDB and PartyTrack keys; without them the trackers stay off and their logs
		// stay empty, as SdkTest checks.
		config("gamecaff_tyrant", "tdb1", "gamecaff_party_id", "77", "gamecaff_party_key", "pk");
		paidStore(List.of(product("gem", 9990000L)), true);
		GameCaffSDK.payWithProductID(activity, "gem", "s1", "m", 3, payment("first"));
		until(() -> !heard.isEmpty());
		// 9990000 micros divided by 1,000,000 gives the 9.99 the listener reports.
		assertEquals(List.of("first paid gem 9.99 USD"), heard);
		// The TyrantDB line carries the order id from the purchase and the same price as 999, that
		// is 9.99 in hundredths.
		assertTrue(TyrantdbGameTracker.log.contains("onChargeOnlySuccess GPA.1 gem 999 USD"));
		assertTrue(Track.log.contains("payment gem 9.99 USD 1"));
	}

	@Test
	public void secondPurchaseWhileOneRunsIsDropped() throws Exception {
		// This store never finishes connecting, so the first purchase is still running when the
		// second call arrives.
		paidStore(List.of(product("gem", 9990000L)), false);
		GameCaffSDK.payWithProductID(activity, "gem", "s1", "m", 3, payment("first"));
		GameCaffSDK.payWithProductID(activity, "gem", "s1", "m", 3, payment("second"));
		shadowOf(Looper.getMainLooper()).idle();
		// A single recorded listener shows the second call never built its own client, and the
		// still-held singleton shows the first is still in progress.
		assertEquals(1, purchaseListeners.size());
		assertTrue(heard.isEmpty());
		assertNotNull(IabPayment.getInstance());
	}

	@Test
	public void productQueryAnswersWithTheStoresProducts() throws Exception {
		paidStore(List.of(product("gem", 9990000L), product("crown", 990000L)), true);
		GameCaffSDK.queryWithProducts(activity, List.of("gem", "crown"), found -> {
			for (SkuDetails sku : found) heard.add(sku.getProductId() + " " + sku.getPrice() + " " + sku.getCurrency() + " " + sku.getTitle());
		});
		until(() -> !heard.isEmpty());
		// Results arrive in the store's order; crown's 990000 micros become 0.99.
		assertEquals(List.of("gem 9.99 USD gem pack", "crown 0.99 USD crown pack"), heard);
	}

	@Test
	public void trackingEventsReachTheirTrackersWithTheStoredUser() throws Exception {
		config("gamecaff_tyrant", "tdb1", "gamecaff_party_id", "77", "gamecaff_party_key", "pk", "facebook_app_id", "fb1");
		FacebookHelper facebook = mock(FacebookHelper.class);
		// Swaps the FacebookHelper singleton for a mock so the calls below can be verified;
		// Harness.reset clears it again before the next test.
		Harness.setStatic(FacebookHelper.class, "instance", facebook);
		GameCaffSDK.setAppInfo(activity, "10042", "queen", "google", "zh_TW");
		assertTrue(Track.log.contains("start 77 pk"));
		// The fourth setAppInfo argument, google, is what TyrantDB init is expected to log beside
		// the app id from config.
		assertTrue(TyrantdbGameTracker.log.contains("init tdb1 google"));
		GameCaffSDK.signIn(activity, () -> heard.add("didPassport"));
		// The negative button of the sign-in dialog picks the guest login, the same choice SdkTest
		// uses.
		Harness.shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until(() -> heard.contains("didPassport"));
		GCUserInfo user = GameCaffSDK.getUserInfo(activity);

		GameCaffSDK.evtCreateRole(activity);
		GameCaffSDK.trackAccount(activity, "s1", 5);
		GameCaffSDK.evtCompletedTutorial(activity);
		GameCaffSDK.evtUnlockedAchievement(activity);
		// evtCreateRole is expected to register the signed-in guest with TyrantDB using its uid
		// and username, and to report a completed registration to FacebookHelper.
		assertTrue(TyrantdbGameTracker.log.contains("setUser " + user.getUid() + " TGTTypeRegistered TGTSexUnknown 0 " + user.getUsername()));
		assertTrue(TyrantdbGameTracker.log.containsAll(List.of("setServer s1", "setLevel 5")));
		verify(facebook).completedRegistration(activity);
		verify(facebook).trackAccount(activity, "s1", 5);
		verify(facebook).evtCompletedTutorial(activity);
		verify(facebook).evtUnlockedAchievement(activity, "evtUnlockedAchievement");
	}

	@Test
	public void feedWithImageTwiceWithinThreeSecondsSharesOnce() {
		Bitmap picture = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		GameCaffSDK.feedWithImage(activity, picture, posted -> heard.add("feed " + posted));
		GameCaffSDK.feedWithImage(activity, picture, posted -> heard.add("feed " + posted));
		// Two calls back to back produce exactly one callback, reporting false; Harness.reset
		// zeroes GameCaffSDK.lastClick so an earlier test's call cannot throttle this one.
		assertEquals(List.of("feed false"), heard);
	}

	@Test
	public void bugReportOpensItsPageAndTheResultComesBack() {
		GameCaffSDK.bugReport(activity, "s1", "Queen Ann", "1.2");
		ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		// The report page is started for a result with request code 1.
		assertEquals(1, opened.requestCode);
		assertEquals(MainActivity.class.getName(), opened.intent.getComponent().getClassName());

		ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class, opened.intent).setup();
		WebView web = (WebView) shadowOf(page.get()).getContentView();
		// The page loads the passport server's service path with the server id, nickname and
		// version as query parameters, the nickname's space percent-encoded as %20.
		assertEquals("http://127.0.0.1:18081/service?type=bugReport&svrId=s1&nickname=Queen%20Ann&version=1.2", shadowOf(web).getLastLoadedUrl());
		page.get().finish();
		assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());
		// Hands the page's result back to StartActivity; the test passes as long as that delivery
		// does not throw.
		shadowOf(activity).receiveResult(opened.intent, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
	}
}
