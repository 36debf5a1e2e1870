package com.bradanix.billing;

import com.android.billingclient.api.ProductDetails;

/**
 * A store product as the game sees it: id, price (in the currency's units), currency and title.
 */
public class SkuDetails {
	private final String productId;
	private final float price;
	private final String currency;
	private final String title;

	public SkuDetails(ProductDetails details) {
		ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
		this.productId = details.getProductId();
		this.price = offer == null ? 0f : offer.getPriceAmountMicros() / 1000000f;
		this.currency = offer == null ? "" : offer.getPriceCurrencyCode();
		this.title = details.getTitle();
	}

	public String getProductId() {
		return productId;
	}

	public float getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}

	public String getTitle() {
		return title;
	}
}
