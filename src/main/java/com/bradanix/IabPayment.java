/*
 * Runs one in-app purchase through Google Play Billing as a chain of callbacks. payWithProductID
 * makes a new instance the current one, connects, queries the single product and launches the
 * flow. Play then calls onPurchasesUpdated, which consumes the first purchase and reports the
 * sale. Every failure, and the success path, end in finish, which acts only for the instance still
 * current, closes the client and calls the listener on the UI thread. The static instance is the
 * state shared between these callbacks and getInstance.
 */
package com.bradanix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.bradanix.billing.SkuDetails;
import com.bradanix.xdsdk.ThirdParty;
import com.bradanix.xdsdk.utils.LogUtil;

import java.util.Collections;
import java.util.List;

/**
 * One Google Play purchase: connect, look up the product, launch the flow, consume, report.
 * The instance exists only while the purchase runs.
 */
public class IabPayment implements PurchasesUpdatedListener {
	private static final String TAG = "SDK: IabPayment";
	/**
	 * The purchase in progress. A new purchase replaces it, so later callbacks of the replaced
	 * purchase find they are no longer current and do nothing in finish.
	 */
	private static IabPayment instance = null;

	/** Makes the billing client; the Play Store's by default. */
	public interface ClientFactory {
		BillingClient create(Context ctx, PurchasesUpdatedListener listener);
	}

	/**
	 * Public and static, so it can be swapped before a purchase or a product query; ProductQuery
	 * creates its clients through it too. The default builds a Play Billing client with pending
	 * purchases enabled, sending purchase updates to the given listener.
	 */
	public static ClientFactory clientFactory = new ClientFactory() {
		@Override
		public BillingClient create(Context ctx, PurchasesUpdatedListener listener) {
			return BillingClient.newBuilder(ctx).setListener(listener).enablePendingPurchases().build();
		}
	};

	private final Activity ctx;
	private final GameCaffSDK.PaymentListener listener;
	private BillingClient client;
	private ProductDetails product;

	private IabPayment(Activity ctx, GameCaffSDK.PaymentListener listener) {
		this.ctx = ctx;
		this.listener = listener;
	}

	public static IabPayment getInstance() {
		return instance;
	}

	/**
	 * Play Billing hands the purchase to onPurchasesUpdated itself, so no activity result is ours.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static void payWithProductID(final Activity ctx, final String productId, final String svrId, final String mark, final int level, GameCaffSDK.PaymentListener listener) {
		final IabPayment payment = new IabPayment(ctx, listener);
		instance = payment;
		// The instance itself is the PurchasesUpdatedListener, so Play's purchase result reaches
		// onPurchasesUpdated on this object.
		payment.client = clientFactory.create(ctx, payment);
		payment.client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				// Any setup code other than OK, such as the store being unavailable, ends the
				// purchase as cancelled.
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					LogUtil.d(TAG, "billing setup: " + result.getResponseCode());
					payment.finish(false);
					return;
				}
				payment.client.queryProductDetailsAsync(productQuery(Collections.singletonList(productId)), new ProductDetailsResponseListener() {
					@Override
					public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
						// Only one id is queried, so an empty list means the store has no such
						// product.
						if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list.isEmpty()) {
							payment.finish(false);
							return;
						}
						// Kept on the instance because onPurchasesUpdated and finish build the
						// SkuDetails reported to the game from it.
						payment.product = list.get(0);
						BillingFlowParams params = BillingFlowParams.newBuilder()
								.setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(payment.product).build()))
								.setObfuscatedAccountId(svrId)
								.setObfuscatedProfileId(mark)
								.build();
						// Only a failed launch ends here; a launched flow reports back through
						// onPurchasesUpdated.
						if (payment.client.launchBillingFlow(ctx, params).getResponseCode() != BillingClient.BillingResponseCode.OK) {
							payment.finish(false);
						}
					}
				});
			}

			@Override
			public void onBillingServiceDisconnected() {
				// A lost connection at any stage counts as cancelled; finish ignores it if the
				// purchase has already ended.
				payment.finish(false);
			}
		});
	}

	/**
	 * Builds one one-time (INAPP) product entry per id, in list order; ProductQuery reuses it for
	 * several ids.
	 */
	public static QueryProductDetailsParams productQuery(List<String> productIds) {
		QueryProductDetailsParams.Product[] products = new QueryProductDetailsParams.Product[productIds.size()];
		for (int i = 0; i < products.length; i++) {
			products[i] = QueryProductDetailsParams.Product.newBuilder().setProductId(productIds.get(i)).setProductType(BillingClient.ProductType.INAPP).build();
		}
		return QueryProductDetailsParams.newBuilder().setProductList(java.util.Arrays.asList(products)).build();
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// A user cancel, an error, a null or empty list, or a first purchase still pending all
		// report cancel; only the first purchase in the list is looked at.
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty()
				|| purchases.get(0).getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			finish(false);
			return;
		}
		final Purchase purchase = purchases.get(0);
		// Consuming lets the same product be bought again; the sale is reported only after Play
		// confirms the consume.
		client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult result, String token) {
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					finish(false);
					return;
				}
				SkuDetails sku = new SkuDetails(product);
				// The price is the one-time offer's micros in currency units, e.g. 1990000 micros
				// gives 1.99.
				ThirdParty.paymentSuccess(ctx, sku.getProductId(), sku.getPrice(), purchase.getOrderId(), sku.getCurrency());
				finish(true);
			}
		});
	}

	/**
	 * Ends the purchase: the instance is cleared first so the listener may start the next one.
	 */
	private void finish(final boolean paid) {
		// Makes repeated calls harmless: a disconnect after the end, or callbacks of a purchase
		// replaced by a newer one, do nothing.
		if (instance != this) return;
		instance = null;
		client.endConnection();
		// Posts to the UI thread so the game's listener runs there, whichever thread called
		// finish.
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (paid) {
					// product is set whenever paid is true, since success follows a consume that
					// needed a queried product.
					listener.onPayment(new SkuDetails(product));
				} else {
					listener.onCancel();
				}
			}
		});
	}
}
