/*
 * Turns Google Play Billing product details into the SDK's own ProductDetails by writing the
 * needed fields into a JSONObject and passing its text to the ProductDetails constructor. The list
 * method sends each item through the private per-item method and drops any that come back null.
 * Each price goes into the JSON three ways: a display string from formatPrice, a two-decimal
 * double from getPriceDouble, and the raw micros with the currency code. formatPrice and
 * getPriceDouble are public and keep no state, so the Huawei helpers reuse them to fill the same
 * keys.
 */
package com.pn.sdk.billing;

import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsHelper {

    private static final String TAG = "PnSDK ProductDetailsHelper";

    public static List<ProductDetails> convertToPnProductDetailsList(List<com.android.billingclient.api.ProductDetails> googleProductDetailsList) {


        // A null or empty input returns null rather than an empty list, but an input whose items
        // all fail to convert returns an empty list. Output order follows input order.
        if (googleProductDetailsList == null || googleProductDetailsList.size() == 0) {
            return null;
        }

        List<ProductDetails> pnProductDetailsList = new ArrayList<>();

        for (com.android.billingclient.api.ProductDetails  googlePD : googleProductDetailsList) {
            ProductDetails pnPD = convertToPnProductDetails(googlePD);
            if (pnPD != null) {
                pnProductDetailsList.add(pnPD);
            }
        }


        return pnProductDetailsList;
    }


    private static ProductDetails convertToPnProductDetails(com.android.billingclient.api.ProductDetails productDetails) {

        // Only productId and type are written for every product. Price, symbol, title and
        // description are added only for an "inapp" product that has one-time offer details, or a
        // "subs" product with at least one offer. A JSONException raised anywhere in the block is
        // logged and the method returns null.
        if (productDetails == null) {
            PnLog.e(TAG, "convertToPnProductDetails " + "productDetails cannot be null");
            return null;
        }

        JSONObject json = new JSONObject();

        ProductDetails pd = null;

        try {
            // 产品id
            json.put("productId", productDetails.getProductId());
            // 产品内购类型 "inapp" 或 "subs"
            json.put("type", productDetails.getProductType());

            // 一次性支付商品
            if (productDetails.getProductType().equals("inapp")) {
                // For one-time products the single offer holds the price directly. When it is
                // null, the product is still built, but without any price or text fields.
                com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails pricingPhases = productDetails.getOneTimePurchaseOfferDetails();
                if (pricingPhases != null) {
                    long priceAmountMicros = pricingPhases.getPriceAmountMicros();
                    String priceCurrencyCode = pricingPhases.getPriceCurrencyCode();

                    // 格式化后的价格
                    String objPrice = formatPrice(priceAmountMicros, priceCurrencyCode);
                    json.put("displayPrice", objPrice);
                    double objPriceDouble = getPriceDouble(priceAmountMicros);
                    json.put("price", objPriceDouble);
                    // 货币符号：如$
                    json.put("price_symbol", PnUtils.getCurrencySymbol(priceCurrencyCode));
                    json.put("price_amount_micros", priceAmountMicros);
                    json.put("price_currency_code", priceCurrencyCode);

                    // 商品名称
                    json.put("title", productDetails.getTitle());
                    // 商品描述
                    json.put("description", productDetails.getDescription());

                }
            }


            // 订阅商品
            if (productDetails.getProductType().equals("subs")) {
                List<com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();

                // Only the first pricing phase of the first offer is read, so that offer's phase
                // list needs at least one entry. If that phase is free, the amount is 0 and
                // displayPrice becomes the symbol followed by "0".
                if (offerDetails != null && offerDetails.size() > 0) {

                    // 取第一个优惠的第一个定价阶段的价格
                    com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails offer = offerDetails.get(0);

                    long priceAmountMicros = offer.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                    String priceCurrencyCode = offer.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                    // 格式化后的价格
                    String objPrice = formatPrice(priceAmountMicros, priceCurrencyCode);
                    json.put("displayPrice", objPrice);
                    json.put("price", getPriceDouble(priceAmountMicros));

                    // 货币符号：如¥
                    json.put("price_symbol", PnUtils.getCurrencySymbol(priceCurrencyCode));
                    json.put("price_amount_micros", priceAmountMicros);
                    json.put("price_currency_code", priceCurrencyCode);


                    // 商品名称
                    json.put("title", productDetails.getTitle());
                    // 商品描述
                    json.put("description", productDetails.getDescription());

                }

            }

            pd = new ProductDetails(json.toString());

        } catch (JSONException e) {
            PnLog.e(TAG, "ProductDetails convertTo PnProductDetails error:" + e.getMessage());
            e.printStackTrace();
        }

        return pd;
    }

    /**
     * 格式化商品价格：货币符号 + 金额
     *
     * @param priceAmountMicros 微单位价格
     * @param priceCurrencyCode 货币代码
     * @return 格式化后的价格
     */
    public static String formatPrice(long priceAmountMicros, String priceCurrencyCode) {

        PnLog.d(TAG, "formatPrice()");
        String formattedPrice = "";
        // The pattern always yields two decimals, but DecimalFormat uses the default locale's
        // decimal separator. Where that separator is not '.', the trimming below is skipped and
        // the two decimals stay.
        DecimalFormat df = new DecimalFormat("0.00");
        try {

            PnLog.d(TAG, "格式化价格：" + "formatPrice(" + priceAmountMicros + "," + priceCurrencyCode + ")");

            // Example: 4990000 micros gives "4.99", which has no trailing zeros, so it is
            // reformatted unchanged. 2000000 gives "2.00", then "2.", then "2". 1500000 gives
            // "1.5" after trimming and "1.50" after reformatting. So whole amounts lose ".00" and
            // other amounts keep two decimals.
            formattedPrice = df.format(priceAmountMicros / 1000000D);
            if (formattedPrice.indexOf(".") > 0) {
                // 正则表达 去零
                formattedPrice = formattedPrice.replaceAll("0+?$", "");//去掉后面无用的零
                formattedPrice = formattedPrice.replaceAll("[.]$", "");//如小数点后面全是零则去掉小数点

                // 仍有小数点时再次格式化为两位小数
                if (formattedPrice.indexOf(".") > 0) {
                    formattedPrice = df.format(Double.valueOf(formattedPrice));
                }
            }

            // The symbol is whatever PnUtils returns for the code and is placed before the amount
            // with no space.
            String CurrencySymbol = PnUtils.getCurrencySymbol(priceCurrencyCode);

            formattedPrice = (CurrencySymbol + formattedPrice);//拼货币符号

        } catch (Exception e) {
            PnLog.e(TAG, "格式化价格：" + "货币符号发生错误> ");
            e.printStackTrace();

            // Reached if anything above throws. A positive amount is then formatted without any
            // symbol, and zero or a negative amount gives "-". "--" is returned only if that
            // second formatting fails too.
            if (priceAmountMicros > 0) {

                double formatPriceStr = priceAmountMicros / 1000000D;
                try {
                    formattedPrice = df.format(formatPriceStr);

                } catch (Exception as) {
                    formattedPrice = "--";
                    as.printStackTrace();
                }
            } else {
                formattedPrice = "-";
            }
        }


        PnLog.d(TAG, "格式化价格：" + "formatPrice>> " + formattedPrice);


        return formattedPrice;

    }


    /**
     * 微单位价格转为保留 2 位小数的double数字（多余位数截断）
     *
     * @param price 微单位价格
     * @return 价格，出错时返回0
     */
    public static double getPriceDouble(long price) {
        // Keeps two decimals by cutting the rest, not by rounding. Example: 1999999 micros becomes
        // 1.999999 and then 1.99, and 4990000 becomes 4.99. Negative values are cut toward zero.
        double doubleValue = 0;
        double priceResult = 0;
        priceResult = (double) price / 1000000D;
        try {
            // The double goes through its String form, so BigDecimal works on the printed digits
            // instead of the binary value; setScale then keeps the two-decimal result stable.
            BigDecimal bigDecimal = new BigDecimal(String.valueOf(priceResult));
            doubleValue = bigDecimal.setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
            PnLog.d(TAG, "getPriceDouble(" + price + ") >> " + doubleValue);

        } catch (Exception e) {
            PnLog.e(TAG, "getPriceDouble()发生异常：");
            e.printStackTrace();
            doubleValue = 0;
        }

        return doubleValue;
    }


}
