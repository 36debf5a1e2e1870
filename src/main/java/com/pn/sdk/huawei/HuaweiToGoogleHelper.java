/*
 * Adapts Huawei IAP objects to Google Play Billing types and to the SDK's ProductDetails, so code
 * written against the Google shapes can consume purchase and product data returned by Huawei. Each
 * adapter copies values into a JSONObject under the Google key names and builds the target from
 * its text: Purchase from a JSON string plus a signature, SkuDetails and ProductDetails from JSON
 * alone. The list methods return null for a null list, leave out items whose conversion returns
 * null, and keep input order. ProductDetails prices come from ProductDetailsHelper.formatPrice and
 * getPriceDouble, so their keys and formatting match the Google path.
 */
package com.pn.sdk.huawei;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.ProductInfo;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.billing.ProductDetailsHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiToGoogleHelper {

    private static final String TAG = "PnSDK HuaweiToGoogleHelper";

    /**
     * 将华为InAppPurchaseData列表转换为Purchase列表，列表为null时返回null
     */
    public static List<Purchase> convertInAppPurchaseDataListToPurchaseList(List<InAppPurchaseData> inAppPurchaseDataList) {

        // Unlike ProductDetailsHelper's list method, an empty input here returns an empty list
        // rather than null.
        if (inAppPurchaseDataList == null) {
            PnLog.w(TAG, "convertInAppPurchaseDataListToPurchaseList(inAppPurchaseDataList), inAppPurchaseDataList is null,return null!");
            return null;
        }
        List<Purchase> purchaseList = new ArrayList<>();


        for (InAppPurchaseData inAppPurchaseData : inAppPurchaseDataList) {

            Purchase purchase = convertInAppPurchaseDataToPurchase(inAppPurchaseData);


            if (purchase != null) {
                PnLog.d(TAG, "inAppPurchaseData.getProductId(): " + inAppPurchaseData.getProductId());
                purchaseList.add(purchase);
            }

        }

        return purchaseList;
    }


    /**
     * Copies order, package, product, purchase time, token, auto-renew flag, quantity and payload
     * straight across, with no unit conversion. Only purchaseState is remapped, and acknowledged
     * is taken from isSubValid. Returns null if building the JSON or the Purchase throws
     * JSONException.
     */
    public static Purchase convertInAppPurchaseDataToPurchase(InAppPurchaseData inAppPurchaseData) {

        boolean subValid = inAppPurchaseData.isSubValid();
        String orderId = inAppPurchaseData.getOrderID();
        String productId = inAppPurchaseData.getProductId();
        String packageName = inAppPurchaseData.getPackageName();
        long purchaseTime = inAppPurchaseData.getPurchaseTime();
        inAppPurchaseData.getExpirationDate();
        int purchaseState = inAppPurchaseData.getPurchaseState();
        String purchaseToken = inAppPurchaseData.getPurchaseToken();
        int quantity = inAppPurchaseData.getQuantity();
        boolean autoRenewing = inAppPurchaseData.isAutoRenewing();
        String developerPayload = inAppPurchaseData.getDeveloperPayload();
        inAppPurchaseData.getAccountFlag();
        inAppPurchaseData.getSubscriptionId();
        inAppPurchaseData.getProductName();
        inAppPurchaseData.getPayOrderId();
        inAppPurchaseData.getPayType();
        inAppPurchaseData.getPrice();
        inAppPurchaseData.getOriPurchaseTime();
        inAppPurchaseData.getOriSubscriptionId();
        inAppPurchaseData.getPurchaseType();
        inAppPurchaseData.getRenewPrice();
        inAppPurchaseData.getRenewStatus();
        inAppPurchaseData.getResumeTime();
        inAppPurchaseData.getRetryFlag();
        inAppPurchaseData.getTrialFlag();
        inAppPurchaseData.getApplicationId();
        inAppPurchaseData.getCancelledSubKeepDays();
        inAppPurchaseData.getCancellationTime();
        inAppPurchaseData.getCancelReason();
        inAppPurchaseData.getCancelTime();
        inAppPurchaseData.getCancelWay();
        inAppPurchaseData.getConsumptionState();
        inAppPurchaseData.getCountry();
        inAppPurchaseData.getCurrency();
        inAppPurchaseData.getDaysLasted();
        inAppPurchaseData.getDeferFlag();
        inAppPurchaseData.getDeveloperChallenge();
        inAppPurchaseData.getExpirationIntent();
        inAppPurchaseData.getGraceExpirationTime();
        inAppPurchaseData.getIntroductoryFlag();
        inAppPurchaseData.getKind();
        inAppPurchaseData.getLastOrderId();
        inAppPurchaseData.getNotifyClosed();
        inAppPurchaseData.getNumOfDiscount();
        inAppPurchaseData.getNumOfPeriods();
        inAppPurchaseData.getPriceConsentStatus();
        inAppPurchaseData.getProductGroup();
        inAppPurchaseData.isSubValid();

        Purchase purchase = null;

        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", productId);

            json.put("purchaseTime", purchaseTime);

            // 将华为的购买状态转换为Google Play的购买状态，其它值保持不变
            int googlePlayPurchaseState = purchaseState;


            // Trace: a Huawei state of 0 is written as 1, both 1 and 2 become 0, and 3 becomes 2.
            // Any other value, for example 5, is written unchanged.
            if (purchaseState == 0) {
                googlePlayPurchaseState = 1;
            } else if (purchaseState == 1) {
                googlePlayPurchaseState = 0;
            } else if (purchaseState == 2) {
                googlePlayPurchaseState = 0;
            } else if (purchaseState == 3) {
                googlePlayPurchaseState = 2;
            }
            json.put("purchaseState", googlePlayPurchaseState);


            //   - 购买token。

            json.put("purchaseToken", purchaseToken);

            //  - 是否自动续订
            json.put("autoRenewing", autoRenewing);

            //  以订阅是否有效作为确认状态
            json.put("acknowledged", subValid);

            //  - 商品的购买数。
            json.put("quantity", quantity);


            //developerPayload
            json.put("developerPayload", developerPayload);

            // This string becomes the Purchase's original JSON, so Purchase getters read exactly
            // the keys written above.
            String purchaseOriginalJson = json.toString();


            // 无签名
            String signature = "";

            // The Billing library's Purchase constructor parses the JSON and can throw
            // JSONException, which is caught below and leaves purchase null.
            purchase = new Purchase(purchaseOriginalJson, signature);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return purchase;
    }


    /**
     * 将华为ProductInfo列表转换为SkuDetails列表，列表为null时返回null
     *
     * @param productInfoList 华为商品信息列表
     * @return List<SkuDetails>
     */
    @Deprecated
    public static List<SkuDetails> convertProductInfoListToSkuDetailsList(List<ProductInfo> productInfoList) {

        // Serves callers of the older SkuDetails API. A failed item is logged as an error and left
        // out, so the result can be shorter than the input.
        if (productInfoList == null) {
            PnLog.w(TAG, "convertProductInfoListToSkuDetailsList(productInfoList), productInfoList is null,return null!");
            return null;
        }

        List<SkuDetails> skuDetailsList = new ArrayList<>();


        for (ProductInfo productInfo : productInfoList) {

            SkuDetails skuDetails = createSkuDetails(productInfo);
            if (skuDetails != null) {
                skuDetailsList.add(skuDetails);
            } else {
                PnLog.e(TAG, "生成skuDetails时发生错误。");
            }
        }


        return skuDetailsList;
    }


    /**
     * 由华为ProductInfo生成SkuDetails
     *
     * @param productInfo 华为商品信息
     * @return SkuDetails，出错时返回null
     */
    @Deprecated
    private static SkuDetails createSkuDetails(ProductInfo productInfo) {

        // Returns null for a null input, or when building the JSON or the SkuDetails throws
        // JSONException. Values are first read into locals and then written under SkuDetails key
        // names.
        if (productInfo == null) {
            PnLog.w(TAG, "productInfo is null,return null!");
            return null;
        }

        PnLog.d(TAG, "createSkuDetails() , 查询到的ProductId: " + productInfo.getProductId());

        productInfo.getStatus();
        String productId = productInfo.getProductId();
        // 商品的类型
        int priceType = productInfo.getPriceType();
        String price = productInfo.getPrice();
        long microsPrice = productInfo.getMicrosPrice();
        long originalMicroPrice = productInfo.getOriginalMicroPrice();
        String originalLocalPrice = productInfo.getOriginalLocalPrice();
        String currency = productInfo.getCurrency();
        String productName = productInfo.getProductName();
        String productDesc = productInfo.getProductDesc();


        String subPeriod = productInfo.getSubPeriod();
        String subSpecialPrice = productInfo.getSubSpecialPrice();
        long subSpecialPriceMicros = productInfo.getSubSpecialPriceMicros();
        String subSpecialPeriod = productInfo.getSubSpecialPeriod();
        int subSpecialPeriodCycles = productInfo.getSubSpecialPeriodCycles();
        String subFreeTrialPeriod = productInfo.getSubFreeTrialPeriod();
        productInfo.getSubGroupId();
        productInfo.getSubGroupTitle();
        productInfo.getSubProductLevel();
        productInfo.getOfferUsedStatus();

        SkuDetails skuDetails = null;


        try {
            JSONObject json = new JSONObject();
            // type receives Huawei's integer price type, not the "inapp"/"subs" string that
            // ProductDetailsHelper writes.
            json.put("type", priceType);
            json.put("productId", productId);
            json.put("description", productDesc);
            json.put("title", productName);

            // 商品价格（微单位）
            json.put("price_amount_micros", microsPrice);
            // 商品价格
            json.put("price", price);
            // The original price goes in both as Huawei's localised string and as micros, next to
            // the current price in the same two forms.
            json.put("original_price", originalLocalPrice);
            json.put("original_price_micros", originalMicroPrice);

            // 订阅相关信息
            json.put("freeTrialPeriod", subFreeTrialPeriod);
            // Huawei's special-price period, cycles and amount fill Google's introductory-price
            // keys. These keys are written for every product type and hold whatever ProductInfo
            // returns for items that are not subscriptions.
            json.put("subscriptionPeriod", subPeriod);
            json.put("introductoryPriceCycles", subSpecialPeriodCycles);
            json.put("introductoryPricePeriod", subSpecialPeriod);
            json.put("introductoryPriceAmountMicros", subSpecialPriceMicros);
            json.put("introductoryPrice", subSpecialPrice);

            json.put("price_currency_code", currency);


            String jsonSkuDetails = json.toString();

            PnLog.v(TAG, "createSkuDetails(), jsonSkuDetails: " + jsonSkuDetails);

            skuDetails = new SkuDetails(jsonSkuDetails);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return skuDetails;
    }


    /**
     * 将华为ProductInfo列表转换为ProductDetails列表，列表为null时返回null
     *
     * @param productInfoList 华为商品信息列表
     * @return List<ProductDetails>
     */
    public static List<ProductDetails> convertProductInfoListToPnProductDetailsList(List<ProductInfo> productInfoList) {

        // Same contract as the SkuDetails list: a null input returns null, and items that fail to
        // convert are logged and left out.
        if (productInfoList == null) {
            PnLog.w(TAG, "convertProductInfoListToPnProductDetailsList(productInfoList), productInfoList is null,return null!");
            return null;
        }

        List<ProductDetails> pnProductDetailsList = new ArrayList<>();


        for (ProductInfo productInfo : productInfoList) {

            ProductDetails pnProductDetails = createPnProductDetails(productInfo);
            if (pnProductDetails != null) {
                pnProductDetailsList.add(pnProductDetails);
            } else {
                PnLog.e(TAG, "生成PnProductDetails时发生错误。");
            }
        }


        return pnProductDetailsList;
    }


    /**
     * 由华为ProductInfo生成ProductDetails
     *
     * @param productInfo 华为商品信息
     * @return ProductDetails，出错时返回null
     */
    private static ProductDetails createPnProductDetails(ProductInfo productInfo) {

        // Fills the same keys as ProductDetailsHelper's Google conversion, but does so for every
        // item whatever its type, because price data comes from the flat ProductInfo fields.
        // Example: 6000000 micros gives a displayPrice of the currency symbol followed by "6", and
        // a price of 6.0.
        if (productInfo == null) {
            PnLog.w(TAG, "productInfo is null,return null!");
            return null;
        }

        PnLog.d(TAG, "createPnProductDetails() , 查询到的ProductId: " + productInfo.getProductId());

        ProductDetails productDetails = null;

        JSONObject json = new JSONObject();
        try {

            json.put("productId", productInfo.getProductId());
            // Here type holds Huawei's integer price type, while the Google path writes the
            // product type string.
            json.put("type", productInfo.getPriceType());

            long microsPrice = productInfo.getMicrosPrice();
            String currency = productInfo.getCurrency();

            // 格式化后的价格
            String formatPrice = ProductDetailsHelper.formatPrice(microsPrice, currency);
            json.put("displayPrice", formatPrice);
            double priceDouble = ProductDetailsHelper.getPriceDouble(microsPrice);
            json.put("price", priceDouble);
            // 货币符号：如$
            json.put("price_symbol", PnUtils.getCurrencySymbol(currency));
            json.put("price_amount_micros", microsPrice);
            json.put("price_currency_code", currency);

            // 商品名称
            json.put("title", productInfo.getProductName());
            // 商品描述
            json.put("description", productInfo.getProductDesc());

            productDetails = new ProductDetails(json.toString());

            // Logs only after a successful construction. On JSONException the method returns null.
            PnLog.d(TAG, productDetails.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return productDetails;
    }


}
