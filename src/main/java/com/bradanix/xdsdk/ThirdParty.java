/*
 * Forwards SDK lifecycle events to the configured tracking services: Partytrack, TapDB through
 * TyrantdbGameTracker, and Facebook through FacebookHelper. Most methods read the relevant key
 * through XDHelper.getThirdParty and call a service only when its value is non-empty, so supplying
 * an id is what enables a tracker. startUp starts Partytrack and initialises TapDB. didSignIn,
 * trackAccount and paymentSuccess then report the user, the server and level, and charges, with
 * user details pulled from SP.
 */
package com.bradanix.xdsdk;

import android.app.Activity;
import android.content.Context;

import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import it.partytrack.sdk.Track;

import java.util.Locale;

public class ThirdParty {
    private static final String TAG = "SDK: ThirdParty";
    /**
     * These are keys for XDHelper.getThirdParty. This class reads only the party id and key, the
     * TapDB id and the Facebook app id.
     */
    public static final String CONFIG_TYRANTDB_ID = "gamecaff_tyrant";
    public static final String CONFIG_PARTY_ID = "gamecaff_party_id";
    public static final String CONFIG_PARTY_KEY = "gamecaff_party_key";
    public static final String CONFIG_TXWYSDK_USER_CENTER = "gamecaff_user_center";
    public static final String CONFIG_TXWYSDK_PAY_HOST = "gamecaff_pay_host";
    public static final String CONFIG_TXWYSDK_SERVICE_CENTER = "gamecaff_service_center";
    public static final String CONFIG_TXWYSDK_FORGET_PASSWORD_HOST = "gamecaff_forget_password_host";
    public static final String CONFIG_TXWYSDK_HOST = "gamecaff_host";
    public static final String CONFIG_TXWYSDK_THIRD_PAY_HOST = "gamecaff_third_pay_host";
    public static final String CONFIG_PAYMENT = "gamecaff_payment";
    public static final String CONFIG_PAYMENT_SANDBOX = "gamecaff_payment_sandbox";
    public static final String CONFIG_PAYMENT_PUBKEY = "gamecaff_payment_pubkey";
    public static final String CONFIG_APPSFLYER_ID = "gamecaff_appflyer";
    public static final String CONFIG_CUSTOM_DEVICE_ID = "custom_device_id";
    public static final String CONFIG_FACEBOOK_APP_ID = "facebook_app_id";
    public static final String CONFIG_GOOGLE_TRACKER = "ga_trackingId";

    /**
     * fuid is passed straight to TyrantdbGameTracker.init.
     */
    public static void startUp(Activity ctx, String fuid) {
        String partyID = XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_PARTY_ID);
        String partyKey = XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_PARTY_KEY);
        // Partytrack starts only when both the id and the key are present. The id must parse as an
        // int, or Integer.parseInt throws NumberFormatException out of startUp.
        if (partyID.length() > 0 && partyKey.length() > 0) {
            Track.start(ctx, Integer.parseInt(partyID), partyKey);
        }
        String tyrantID = XDHelper.getThirdParty(ctx, CONFIG_TYRANTDB_ID);
        if (tyrantID.length() > 0) {
            LogUtil.d(TAG, "初始化TapDB" );
            // The host is set before init so that the tracker starts against this endpoint.
            TyrantdbGameTracker.setHost("https://e-sg.tapdb.net/");
            TyrantdbGameTracker.init(ctx, tyrantID, fuid, null, false);
        }
    }

    public static void didSignIn(Activity ctx) {
        String tyrantID = XDHelper.getThirdParty(ctx, CONFIG_TYRANTDB_ID);
        if (tyrantID.length() > 0) {

            // Facebook profile data is used only when a name, a gender and a non-zero age are all
            // stored. For example, name "A", gender "female" and age 0 falls to the else branch,
            // which reports an unknown sex, age 0 and the stored USERNAME instead.
            if (SP.getString(ctx, Constants.FB_NAME, "").length() > 0 && SP.getString(ctx, Constants.FB_GENDER, "").length() > 0 && SP
                    .getInt(ctx, Constants.FB_AGE, 0) != 0) {
                // Any stored gender string other than "male" is reported as female.
                if (SP.getString(ctx, Constants.FB_GENDER, "").equals("male")) {
                    // The user id is the stored int UID as a string, so a missing UID becomes "0".
                    TyrantdbGameTracker.setUser("" + SP.getInt(ctx, Constants.UID, 0), TyrantdbGameTracker.TGTUserType
                            .TGTTypeRegistered, TyrantdbGameTracker.TGTUserSex.TGTSexMale, SP.getInt(ctx, Constants.FB_AGE, 0),
                        SP.getString(ctx, Constants.FB_NAME, ""));
                } else {
                    TyrantdbGameTracker.setUser("" + SP.getInt(ctx, Constants.UID, 0), TyrantdbGameTracker.TGTUserType
                            .TGTTypeRegistered, TyrantdbGameTracker.TGTUserSex.TGTSexFemale, SP.getInt(ctx, Constants.FB_AGE, 0),
                        SP.getString(ctx, Constants.FB_NAME, ""));
                }
            } else {
                TyrantdbGameTracker.setUser("" + SP.getInt(ctx, Constants.UID, 0), TyrantdbGameTracker.TGTUserType
                        .TGTTypeRegistered, TyrantdbGameTracker.TGTUserSex.TGTSexUnknown, 0, SP.getString(ctx,
                    Constants.USERNAME, ""));
            }
        }
        // When a Facebook app id is configured, each didSignIn call also sends a registration
        // event.
        if (!XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_FACEBOOK_APP_ID).isEmpty()) {
            FacebookHelper.model().completedRegistration(ctx);
        }

    }

    /**
     * Server and level go to TapDB and Facebook independently, each gated by its own config key.
     * The log line runs either way.
     */
    public static void trackAccount(Activity ctx, String svrid, Integer level) {
        String tyrantID = XDHelper.getThirdParty(ctx, CONFIG_TYRANTDB_ID);
        if (tyrantID.length() > 0) {
            TyrantdbGameTracker.setServer(svrid);
            TyrantdbGameTracker.setLevel(level);
        }

        if (!XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_FACEBOOK_APP_ID).isEmpty()) {
            FacebookHelper.model().trackAccount(ctx, svrid, level);
        }
        LogUtil.d("SDK", String.format("trackAccount(%s, %d)", svrid, level));
    }

    static void willPayment(Context context, String productID) {
    }

    public static void paymentSuccess(Activity ctx, String productID, float price, String
            orderid, String cur) {
        String tyrantID = XDHelper.getThirdParty(ctx, CONFIG_TYRANTDB_ID);
        if (tyrantID.length() > 0){
            // TapDB receives the amount in hundredths: price 4.99 becomes Math.round(4.99 * 100) =
            // 499, and the rounding absorbs float error in the product.
            TyrantdbGameTracker.onChargeOnlySuccess(orderid, productID, Math.round(price * 100),
                    cur, 0, "");
        }

        String partyID = XDHelper.getThirdParty(ctx, CONFIG_PARTY_ID);
        if (partyID.length() > 0) {
            // Locale.CHINA fixes the number format of the log, and %f prints six decimals, for
            // example 4.990000.
            LogUtil.d("SDK",String.format(Locale.CHINA, "Track.payment(%s, %f, %s, %s)",
                    productID, price, orderid, cur));
            // Partytrack receives the unscaled float price. orderid appears only in the log line
            // for this service.
            Track.payment(productID, price, cur, 1);
        }
        if (!XDHelper.getThirdParty(ctx, ThirdParty.CONFIG_FACEBOOK_APP_ID).isEmpty()) {
            FacebookHelper.model().onChargeSuccess(ctx, price, cur);
        }
    }

    /**
     * Unlike the other reporters, this method is not gated on a Facebook app id. It stores the
     * achievement flag as 1 in SP before sending the event.
     */
    public static void eventUnlockedAchievement(Activity ctx) {
        SP.putInt(ctx, Constants.ROLE_ACHIEVEMENT, 1);
        FacebookHelper.model().evtUnlockedAchievement(ctx, "evtUnlockedAchievement");
    }

}
