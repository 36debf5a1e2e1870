/*
 * Looks up store products by id with a short-lived billing client from IabPayment.clientFactory.
 * It connects, queries every id as a one-time product and wraps each answer in SkuDetails. It then
 * ends the connection and gives the list to the listener on the UI thread. A failed setup or query
 * still answers, with the list left empty.
 */
package com.bradanix.xdsdk;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bradanix.IabPayment;
import com.bradanix.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up products in the store; the listener gets the ones found (none when the store fails).
 */
public class ProductQuery {

	public interface ProductQueryListener {
		void onQuery(List<SkuDetails> skuDetailsList);
	}

	public static void queryProducts(final Activity ctx, final List<String> productIds, final ProductQueryListener listener) {
		// A no-op update listener, since this client only queries.
		final BillingClient client = IabPayment.clientFactory.create(ctx, new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
			}
		});
		// Shared by both callbacks; it stays empty unless the query succeeds.
		final List<SkuDetails> found = new ArrayList<SkuDetails>();
		client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					answer(ctx, client, listener, found);
					return;
				}
				client.queryProductDetailsAsync(IabPayment.productQuery(productIds), new ProductDetailsResponseListener() {
					@Override
					public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
						if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							// Ids the store does not know are simply absent, so the list can be
							// shorter than productIds.
							for (ProductDetails details : list) {
								found.add(new SkuDetails(details));
							}
						}
						answer(ctx, client, listener, found);
					}
				});
			}

			// A disconnect calls nothing; only setup and the query answer the listener.
			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	private static void answer(Activity ctx, BillingClient client, final ProductQueryListener listener, final List<SkuDetails> found) {
		// Each client serves one query, so it is ended before the answer is posted.
		client.endConnection();
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onQuery(found);
			}
		});
	}
}
