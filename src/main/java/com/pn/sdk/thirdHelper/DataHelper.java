/*
 * Sends SDK lifecycle and gameplay events to several third-party analytics and attribution SDKs:
 * AppsFlyer, TapDB, TikTok, Toutiao's AppLog, Facebook through FacebookHelper, and Firebase.
 * initThird (overseas) or initThirdForCN configures each SDK from values read through
 * PnConfigParameterUtil and records which ones started in static flags. The reporting methods
 * (didSignIn, setLevel, trackAccount, paymentSuccess, evtTrack) check those flags, so an
 * unconfigured SDK is skipped, while Facebook and Firebase calls are made without a flag. Toutiao
 * only starts after the READ_PHONE_STATE flow settles, whether the permission is held, was refused
 * before, or the request ends either way. All state is static, so an init method must run first or
 * the flag-gated reports are dropped.
 */
package com.pn.sdk.thirdHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bytedance.ads.convert.BDConvert;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.agconnect.crash.AGConnectCrash;
import com.pn.sdk.PnSDK;
import com.pn.sdk.ali.cloud.AliCloudHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnAccountInfo;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.netease.NeteaseQuicklogin;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.utils.IDeviceIdListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.tds.tapdb.sdk.TapDB;
import com.tiktok.TikTokBusinessSdk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stateless apart from the static flags and the Firebase instance below, so callers use only its
 * static methods.
 */
public class DataHelper {

    private static final String TAG = "PnSDK DataHelper";

    /**
     * Set by initTapDB and gates every later TapDB call; it becomes true before TapDB.init is
     * invoked.
     */
    private static boolean hasTapDB = false;
    /**
     * Set by initAppFlyer only when an appflyer dev key exists; it also decides whether
     * getAppsFlyerUID and getAppsflyerVer query the library or return "".
     */
    private static boolean hasAppflyer = false;
    /**
     * Set by initToutiao once toutiao_appid is non-empty; it gates AppLog and GameReportHelper
     * calls here and in the evtTrackTransferredToutiao helper.
     */
    private static boolean hasToutiao = false;
    /**
     * Set inside initTikTok, which initThird runs on the UI thread, so the flag can still be false
     * for a short time after initThird returns.
     */
    private static boolean hasTikTok = false;

    //构建全球firebase统计分析
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Called by initThird and initThirdForCN from the device-id callback of PnUtils.initDeviceId,
     * not when the individual analytics SDKs finish starting.
     */
    public interface IThirdInitListener {
        public void onComplete();
    }

    /**
     * Starts TapDB only when canInitTapDB finds a key or client id. The host override is applied
     * before TapDBinit and the OAID certificate after it. When neither config exists, hasTapDB is
     * reset to false, and every TapDB call elsewhere is skipped.
     */
    private static void initTapDB(String channel) {
        PnLog.d(TAG, "initTapdb channel: " + channel);

        if (canInitTapDB()) {
            PnLog.d(TAG, "存在TapDB配置，初始化TapDB...");

            //TapDB指定host
            String tapdbHost = PnConfigParameterUtil.getConfig("tapdb_host");
            // An empty tapdb_host leaves the host untouched, so TapDB uses whatever host it
            // already has.
            if (!TextUtils.isEmpty(tapdbHost)) {
                PnLog.d(TAG, "TapDB.setHost(" + tapdbHost + ")");
                TapDB.setHost(tapdbHost);
            }

            hasTapDB = true;
            // TapDB's own logging follows the SDK-wide PnLog.DEBUG switch.
            TapDB.enableLog(PnLog.DEBUG);
            TapDBinit(channel);
            PnLog.d(TAG, "TapDB.init结束");
            PnLog.d_out_thirddata("初始化TapDB，成功！");

            //TapDB指定OAID证书
            String oaidCert = PnConfigParameterUtil.getConfig("oaid_cert");
            // The OAID certificate is optional and is only passed once TapDB.init has already run.
            if (!TextUtils.isEmpty(oaidCert)) {
                PnLog.d(TAG, "TapDB.setOAIDCert(" + PnUtils.replaceStar(oaidCert) + ")");
                TapDB.setOAIDCert(oaidCert);
            }
        } else {
            PnLog.e(TAG, "不存在TapDB配置");
            hasTapDB = false;
        }
    }

    /**
     * Chooses between two TapDB.init overloads, and the tapdb key takes precedence over
     * tapdb_client_id. With only a client id, the region flag is true when tap_region equals "cn"
     * ignoring case. For example, "CN" gives true, while "sg" or an empty value gives false. The
     * final else branch is only reachable when neither config is set, which canInitTapDB rules out
     * for the call in initTapDB.
     */
    private static void TapDBinit(String channel) {
        PnLog.d(TAG, "TapDB.init开始...");

        String tapdbKey = PnConfigParameterUtil.getConfig("tapdb");
        String tapdbClientId = PnConfigParameterUtil.getConfig("tapdb_client_id");

        if (!TextUtils.isEmpty(tapdbKey)) {
            PnLog.d(TAG, "存在tapdb配置，TapDB.init(" + PnUtils.replaceStar(tapdbKey) + ", " + channel + ", null)");
            TapDB.init(PnApplication.mPnApplication, tapdbKey, channel, null);
        } else if (!TextUtils.isEmpty(tapdbClientId)) {
            //根据TAP区域标识判断是否为国内版本
            String tapRegion = PnConfigParameterUtil.getConfig("tap_region");
            boolean tap_region_isCN = false;
            if (!TextUtils.isEmpty(tapRegion)) {
                tap_region_isCN = tapRegion.toLowerCase().equals("cn");
            }

            PnLog.d(TAG, "存在tapdb_client_id配置，TapDB.init(" + PnUtils.replaceStar(tapdbClientId) + ", " + channel + ", null, " + tap_region_isCN + ", null)");
            // The client-id overload receives an empty string in its fourth argument and the
            // computed region flag in its fifth.
            TapDB.init(PnApplication.mPnApplication, tapdbClientId, channel, "", tap_region_isCN, null);
        } else {
            PnLog.e(TAG, "看到这个日志，就要检查代码了!!!");
        }
    }

    /**
     * True when at least one of tapdb or tapdb_client_id is non-empty, which is the same pair of
     * configs TapDBinit branches on.
     */
    public static boolean canInitTapDB() {
        String tapdbKey = PnConfigParameterUtil.getConfig("tapdb");
        String tapdbClientId = PnConfigParameterUtil.getConfig("tapdb_client_id");
        return !(TextUtils.isEmpty(tapdbKey) && TextUtils.isEmpty(tapdbClientId));
    }

    //初始化第三方数据统计SDK
    public static void initThird(Activity activity, IThirdInitListener listener) {

        //AppFlyer
        initAppFlyer();

        //TapDB
        initTapDB(PnUtils.getChannel());

        //Facebook
        FacebookHelper.getInstance().getVersion();

        //TikTok在UI线程初始化
        activity.runOnUiThread(new Runnable() {
            // TikTok setup is posted to the UI thread. If initThird is already running there,
            // runOnUiThread executes it immediately; otherwise it runs later.
            @Override
            public void run() {
                initTikTok();
            }
        });

        // Firebase is configured only outside CN. In CN mFirebaseAnalytics stays null, and
        // firebaseAnalyticsLogEvent then drops every event.
        if (!PnUtils.isCN()) {
            //全球地区（包括地区Huawei）支持Firebase
            try {
                //构建全球firebase统计分析
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(PnApplication.mPnApplication);

                //适配欧盟数据隐私条例
                Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);

                // Ad storage and analytics storage consent are always granted here; nothing in
                // this code reads a user choice.
                consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);

                PnLog.d(TAG, "FirebaseAnalytics.ConsentType.values().length:" + FirebaseAnalytics.ConsentType.values().length);
                // Builds of firebase-analytics with only the two storage consent types skip the ad
                // user data and ad personalization entries. With more than two enum constants, all
                // four types are granted.
                if (FirebaseAnalytics.ConsentType.values().length > 2) {
                    consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                    consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);

                } else {
                    PnLog.e(TAG, "注意:隐私意见征求firebase-analytics的版本过低，和SDK不匹配，请升级firebase-analytics版本！");
                }

                PnLog.w(TAG, "FirebaseAnalytics setConsent(" + consentMap + ")");
                // The consent map must be fully built before setConsent, because the library
                // receives the map in a single call.
                mFirebaseAnalytics.setConsent(consentMap);

            } catch (Throwable e) {
                // When anything above throws, consent is retried with only the two storage types.
                // If getInstance itself failed, mFirebaseAnalytics is still null, so the retry
                // throws again and the inner catch absorbs it.
                PnLog.e(TAG, "initThird发生异常,会导致debugView异常！");
                e.printStackTrace();
                try {
                    Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                    consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                    consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                    mFirebaseAnalytics.setConsent(consentMap);
                } catch (Throwable e1) {
                    PnLog.e(TAG, "initThird发生异常:");
                    e1.printStackTrace();
                }
            }
        }

        //保存Instance ID
        PnUtils.initDeviceId(PnApplication.mPnApplication, new IDeviceIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                PnLog.d(TAG, "onDeviceId: " + deviceId);
                // Completion is reported once the device id arrives, independently of the TikTok
                // task still pending on the UI thread.
                listener.onComplete();
            }
        });
    }

    /**
     * CN variant of initThird, with no Firebase, TikTok or Facebook setup. It adds push
     * registration, phone-number prefetch, Toutiao through the permission flow, and the Tap update
     * check. Because the permission request goes through a callback, Toutiao may start after the
     * listener has already fired.
     */
    public static void initThirdForCN(Activity activity, IThirdInitListener listener) {
        PnLog.d(TAG, "initThirdForCN");

        //AppFlyer
        initAppFlyer();

        //TapDB
        initTapDB(PnUtils.getChannel());

        //Ali推送注册
        AliCloudHelper.registerPush();

        //预取号
        prefetchMobileNumber(PnApplication.mPnApplication);

        //头条，依赖READ_PHONE_STATE权限
        initToutiaoWhithPermission(activity);

        //Tap版本更新
        TapHelper.initTapUpdate(activity);

        //保存Instance ID
        PnUtils.initDeviceId(PnApplication.mPnApplication, new IDeviceIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                PnLog.d(TAG, "onDeviceId: " + deviceId);
                // Completion depends only on the device-id callback, not on Toutiao or the
                // permission request.
                listener.onComplete();
            }
        });
    }

    /**
     * Requires the appflyer dev key. An empty key clears hasAppflyer and returns before
     * AppsFlyerLib is touched. Otherwise the order is consent, init with the conversion listener,
     * start, optional debug logging, and finally the dash-stripped guid set as additional data.
     */
    private static void initAppFlyer() {
        PnLog.d(TAG, "初始AppsFlyer...");

        String appflyerDevKey = PnConfigParameterUtil.getConfig("appflyer");
        if (TextUtils.isEmpty(appflyerDevKey)) {
            PnLog.e(TAG, "没有配置AppFlyer!");
            hasAppflyer = false;
            return;
        }

        hasAppflyer = true;

        PnLog.d(TAG, "appflyerDevKey: " + PnUtils.replaceStar(appflyerDevKey));
        PnLog.d_out_thirddata("初始AppsFlyer，" + PnUtils.replaceStar(appflyerDevKey));

        // Every callback of this listener only writes to the log; conversion data is not stored or
        // forwarded anywhere.
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Each attribution key is logged with its value, and only the success callback
                // also writes the third-party success message.
                for (String attrName : conversionData.keySet()) {
                    PnLog.d(TAG, "AppFlyer,attribute: " + attrName + " = " + conversionData.get(attrName));
                }
                PnLog.d_out_thirddata("初始AppsFlyer，成功！");
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                PnLog.e(TAG, "AppFlyer,error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    PnLog.d(TAG, "AppFlyer,attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                PnLog.e(TAG, "AppFlyer,error onAttributionFailure : " + errorMessage);
            }
        };

        // The GDPR consent object grants both data usage and ads personalization.
        // NoClassDefFoundError is caught so that an AppsFlyer build lacking AppsFlyerConsent still
        // reaches init and start.
        try {
            //设置GDPR用户同意数据
            AppsFlyerConsent gdprConsent = AppsFlyerConsent.forGDPRUser(true, true);
            AppsFlyerLib.getInstance().setConsentData(gdprConsent);
        } catch (NoClassDefFoundError e) {
            PnLog.e(TAG, "initAppFlyer合规同意书发生异常:");
            e.printStackTrace();
        }

        // init registers the dev key and listener, and start, called right after, begins tracking
        // for the application.
        AppsFlyerLib.getInstance().init(appflyerDevKey, conversionDataListener, PnApplication.mPnApplication.getApplicationContext());
        AppsFlyerLib.getInstance().start(PnApplication.mPnApplication);

        // Verbose AppsFlyer logging is turned on only when private tracking logs are enabled.
        if (PnUtils.isPrivateTrackLog()) {
            PnLog.d(TAG, "AppsFlyerLib setDebugLog true");
            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        String guid = PnUtils.getGuid();
        if (!TextUtils.isEmpty(guid)) {
            // Every dash is removed, so "ab-cd-ef" becomes "abcdef", which is then sent as
            // ta_distinct_id.
            guid = guid.replaceAll("-", "");
            PnLog.d(TAG, "guid: " + guid);
            HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("ta_distinct_id", guid);
            AppsFlyerLib.getInstance().setAdditionalData(paramsMap);
        }
    }

    /**
     * Needs both toutiao_appid and the channel config. The channel here comes from the "channel"
     * config key, unlike TapDB, which uses PnUtils.getChannel.
     */
    private static void initToutiao(Activity activity) {

        String appid = PnConfigParameterUtil.getConfig("toutiao_appid");

        if (!TextUtils.isEmpty(appid)) {
            // The flag turns true before the channel check, so an empty channel returns below with
            // hasToutiao already set and AppLog.init never called.
            hasToutiao = true;
        } else {
            PnLog.e(TAG, "不存在toutiao_appid配置");
            hasToutiao = false;
            return;
        }

        String channel = PnConfigParameterUtil.getConfig("channel");

        if (TextUtils.isEmpty(channel)) {
            PnLog.e(TAG, "头条缺少渠道信息！");
            return;
        }

        try {
            PnLog.d(TAG, "初始化头条");
            // IMEI collection is disabled, while auto tracking and play tracking are enabled.
            // Encryption and compression are switched on globally through AppLog before init.
            InitConfig config = new InitConfig(appid, channel);
            config.setUriConfig(0);
            config.setImeiEnable(false);
            config.setAutoTrackEnabled(true);
            config.setEnablePlay(true);
            AppLog.setEncryptAndCompress(true);

            //配置日志
            if (PnUtils.isPrivateTrackLog()) {
                // With private tracking logs on, each non-empty AppLog message is sent to PnLog;
                // the throwable argument is not used.
                config.setLogEnable(true);
                config.setLogger(new ILogger() {
                    public void log(String msg, Throwable throwable) {
                        if (!TextUtils.isEmpty(msg)) {
                            PnLog.d(TAG, "applog: " + msg);
                        }
                    }
                });
            } else {
                config.setLogEnable(false);
            }

            // BDConvert is bound to the AppLog instance before AppLog.init is called with the
            // config and the launching activity.
            BDConvert.getInstance().init(PnApplication.mPnApplication, AppLog.getInstance());
            AppLog.init(PnApplication.mPnApplication, config, activity);

            PnLog.d(TAG, "初始化头条结束");
            PnLog.d_out_thirddata("初始化头条，成功！");
        } catch (Throwable e) {
            PnLog.e(TAG, "初始化头条，失败！");
            e.printStackTrace();
        }
    }

    /**
     * The package name goes to setAppId and tiktok_appid to setTTAppId. Automatic in-app purchase
     * tracking is enabled, and startTrack follows initializeSdk. Without tiktok_appid nothing is
     * initialised and hasTikTok stays false.
     */
    private static void initTikTok() {
        String appId = PnConfigParameterUtil.getConfig("tiktok_appid");
        if (!TextUtils.isEmpty(appId)) {
            hasTikTok = true;
            PnLog.d(TAG, "初始化TikTok");

            TikTokBusinessSdk.TTConfig ttConfig = new TikTokBusinessSdk.TTConfig(PnApplication.mPnApplication)
                    .setAppId(PnApplication.mPnApplication.getPackageName())
                    .setTTAppId(appId)
                    .enableAutoIapTrack();

            TikTokBusinessSdk.initializeSdk(ttConfig);
            PnLog.d(TAG, "TikTok startTrack...");
            TikTokBusinessSdk.startTrack();
            PnLog.d_out_thirddata("初始化TikTok，成功！");
        } else {
            PnLog.e(TAG, "不存在tiktok_appid配置");
            hasTikTok = false;
        }
    }

    /**
     * Returns an empty string rather than querying AppsFlyerLib when AppsFlyer was never started.
     */
    public static String getAppsFlyerUID() {
        if (hasAppflyer)
            return AppsFlyerLib.getInstance().getAppsFlyerUID(PnApplication.mPnApplication);
        else
            return "";
    }

    /**
     * Same rule as getAppsFlyerUID: an empty string unless AppsFlyer was started.
     */
    public static String getAppsflyerVer() {
        if (hasAppflyer)
            return AppsFlyerLib.getInstance().getSdkVersion();
        return "";
    }

    /**
     * Parses the JWT once and passes the account identifier to each started SDK. It then always
     * calls Facebook registration and logs the Firebase "login" event, whatever the flags say. The
     * value uid here is the identifier field, not getUid.
     */
    public static void didSignIn(Context context, String jwt) {
        PnLog.i(TAG, "didSignIn()");

        PnAccountInfo accountInfo = PnJwtUtil.parseJwt(jwt);
        String uid = accountInfo.getIdentifier();

        if (hasTapDB) {
            PnLog.d(TAG, "TapDB didSignIn");
            String tapdbid = accountInfo.getTapdbid();
            // The TapDB user id falls back to the identifier. For example, an empty tapdbid with
            // identifier "123" gives setUser("123"). Only when both are empty is setUser skipped.
            if (TextUtils.isEmpty(tapdbid)) {
                //没有,使用igm_uid作为用户唯一标识
                tapdbid = uid;
            }

            if (!TextUtils.isEmpty(tapdbid)) {
                PnLog.d(TAG, "TapDB.setUser(" + tapdbid + ")");
                TapDB.setUser(tapdbid);
                // The TapDB display name comes from getUid, which is separate from the identifier
                // used as the user id.
                String nickname = accountInfo.getUid();
                if (!TextUtils.isEmpty(nickname)) {
                    PnLog.d(TAG, "TapDB.setName(" + nickname + ")");
                    TapDB.setName(nickname);
                }
            } else {
                PnLog.e(TAG, "TapDB not setUser!");
            }

        }

        // The Huawei crash user id is read from PnSDK.getAccountInfo() rather than from the JWT.
        // The second catch covers Errors such as a missing Huawei library class, which the
        // Exception clause does not catch.
        if (HuaweiHelper.isHarmonyOS()) {
            try {
                String huaweiAccountId = (String) PnSDK.getAccountInfo().get("uid");

                PnLog.d(TAG, "登录完成，HuaweiCrash设置用户唯一ID: " + huaweiAccountId);
                AGConnectCrash.getInstance().setUserId(huaweiAccountId);
            } catch (Exception e) {
                PnLog.e(TAG, "HuaweiCrash设置用户唯一ID失败: ");
                e.printStackTrace();

            } catch (Throwable e) {
                PnLog.e(TAG, "HuaweiCrash设置用户唯一ID失败:检查是否缺少华为包！ ");
                e.printStackTrace();
            }
        }

        if (hasAppflyer) {
            PnLog.d(TAG, "Appsflyer didSignIn");

            Map<String, Object> eventValue = new HashMap<String, Object>();
            // The registration method is always sent as an empty string.
            eventValue.put("af_registration_method", "");
            PnLog.d(TAG, "didSignIn: AFInAppEventType.COMPLETE_REGISTRATION");

            AppsFlyerLib.getInstance().logEvent(context, "af_complete_registration", eventValue);

            HashMap<String, Object> paramsMap = new HashMap<>();

            String guid = PnUtils.getGuid();

            if (!TextUtils.isEmpty(guid)) {
                PnLog.d(TAG, "origin guid: " + guid);
                guid = guid.replaceAll("-", "");
                PnLog.d(TAG, "after parsing guid: " + guid);
            }
            // ta_distinct_id is put even when the guid is empty. The new map, which now also holds
            // ta_account_id, is passed to setAdditionalData, which initAppFlyer also called.
            paramsMap.put("ta_distinct_id", guid);
            paramsMap.put("ta_account_id", uid);
            AppsFlyerLib.getInstance().setAdditionalData(paramsMap);
            // The same identifier becomes the AppsFlyer customer user id and the ta_account_id
            // value.
            AppsFlyerLib.getInstance().setCustomerUserId(uid);
        }

        if (hasToutiao) {
            PnLog.d(TAG, "Toutiao didSignIn");

            // The register event needs a non-empty provider, and the unique id needs a non-empty
            // identifier. The login event is always sent with an empty method name.
            String loginType = accountInfo.getProvider();
            try {
                if (!TextUtils.isEmpty(loginType)) {
                    GameReportHelper.onEventRegister(loginType, true);
                    PnLog.d(TAG, "toutiao didSignIn onEventRegister");
                } else {
                    PnLog.d(TAG, "longinType is empty! toutiao not didSignIn onEventRegister");
                }

                String igm_uid = accountInfo.getIdentifier();
                if (!TextUtils.isEmpty(igm_uid)) {
                    AppLog.setUserUniqueID(igm_uid);
                } else {
                    PnLog.d(TAG, "Toutiao didSignIn not setUserUniqueID!");
                }

                GameReportHelper.onEventLogin("", true);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        if (hasTikTok) {
            PnLog.d(TAG, "TikTok didSignIn");
            // Only the user id is passed to TikTok; the other identify arguments are empty
            // strings.
            TikTokBusinessSdk.identify(uid, "", "", "");
        }

        // Facebook is called whatever the flags say, so any gating is left to FacebookHelper.
        FacebookHelper.getInstance().completedRegistration();

        firebaseAnalyticsLogEvent("login", null);
    }

    /**
     * Uses the cached instance when there is one. Otherwise, outside CN, it creates and caches the
     * instance on first use, which covers the case where initThird never set it up. In CN with no
     * instance the event is dropped without a log.
     */
    private static void firebaseAnalyticsLogEvent(String eventName, Bundle bundle) {
        if (mFirebaseAnalytics != null) {
            PnLog.d(TAG, "mFirebaseAnalytics.logEvent(" + eventName + ",null)");
            mFirebaseAnalytics.logEvent(eventName, bundle);
        } else {
            //仅在海外(包括海外huawei)
            if (!PnUtils.isCN()) {
                PnLog.d(TAG, "mFirebaseAnalytics.logEvent(" + eventName + ",null) ,getInstance");
                try {
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(PnApplication.mPnApplication);
                    mFirebaseAnalytics.logEvent(eventName, bundle);
                } catch (Throwable e) {
                    PnLog.e(TAG, "firebaseAnalyticsLogEvent发生异常:");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends one level value to TapDB, AppsFlyer LEVEL_ACHIEVED, Toutiao level update, Facebook,
     * and the Firebase "level_up" event.
     */
    public static void setLevel(int level) {
        PnLog.d(TAG, "setLevel(" + level + ")");

        if (hasTapDB) {
            PnLog.d(TAG, "TapDB.setLevel(" + level + ")");
            TapDB.setLevel(level);
        }

        if (hasAppflyer) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(AFInAppEventParameterName.LEVEL, level);
            AppsFlyerLib.getInstance().logEvent(PnApplication.mPnApplication, AFInAppEventType.LEVEL_ACHIEVED, eventValue);
        }

        if (hasToutiao) {
            try {
                GameReportHelper.onEventUpdateLevel(level);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        FacebookHelper.getInstance().trackLevel(level);

        //Firebase数据统计
        Bundle bundle = new Bundle();
        // The int level is widened to long for the Firebase level parameter.
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
        firebaseAnalyticsLogEvent("level_up", bundle);
    }

    /**
     * Only TapDB receives the server name; the other SDKs ignore it.
     */
    public static void setServer(String server) {
        if (hasTapDB) {
            PnLog.d(TAG, String.format(Locale.CHINA, "TapDB.setServer(%s)", server));
            TapDB.setServer(server);
        }
    }

    /**
     * Same fan-out as setLevel, plus the TapDB server and the server passed to Facebook. Firebase
     * receives level through putLong, so a null Integer fails there.
     */
    public static void trackAccount(Activity activity, String server, Integer level) {

        if (hasTapDB) {
            // Server and level are set on TapDB without the logging setServer and setLevel do.
            TapDB.setServer(server);
            TapDB.setLevel(level);
        }

        if (hasAppflyer) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(AFInAppEventParameterName.LEVEL, level);
            AppsFlyerLib.getInstance().logEvent(activity, AFInAppEventType.LEVEL_ACHIEVED, eventValue);
        }

        if (hasToutiao) {
            try {
                GameReportHelper.onEventUpdateLevel(level);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        FacebookHelper.getInstance().trackAccount(server, level);

        //Firebase数据统计
        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
        firebaseAnalyticsLogEvent("level_up", bundle);

        PnLog.d(TAG, "trackAccount  over");
    }

    /**
     * A zero or negative amount returns before any report, so free items are never sent to
     * Facebook, AppsFlyer or Toutiao.
     */
    public static void paymentSuccess(Activity activity, String production_id, float amount, String order_id, String currency, String product_name) {
        PnLog.d(TAG, "充值结束,上报数据");

        if (amount <= 0) {
            PnLog.d(TAG, "paymentSuccess()，price <= 0 , return!");
            return;
        }
        String fb_autolog = PnConfigParameterUtil.getConfig("fb_autolog");
        // Facebook purchase reporting needs fb_autolog to be exactly "true"; the match is
        // case-sensitive, so "TRUE" counts as off.
        if (fb_autolog.equals("true")) {
            PnLog.d(TAG, "paymentSuccess()，fb_autolog == true");
            FacebookHelper.getInstance().onPaymentSuccess(currency, amount);
        } else {
            PnLog.d(TAG, "paymentSuccess()，fb_autolog == false");
        }

        if (hasAppflyer) {
            PnLog.d(TAG, String.format(Locale.CHINA, "AppsFlyerLib.trackEvent(%s, %s, %s, %s)", production_id, String.valueOf(amount), order_id, currency));

            //AFInAppEventType.PURCHASE
            Map<String, Object> eventValue = new HashMap<String, Object>();
            // The AppsFlyer revenue is the float amount unchanged, together with the currency,
            // product name and product id.
            eventValue.put("af_revenue", amount); // 充值金额
            eventValue.put("af_content_type", product_name); // 充值商品名称
            eventValue.put("af_content_id", production_id); // 充值商品id

            eventValue.put("af_currency", currency);
            AppsFlyerLib.getInstance().logEvent(activity, AFInAppEventType.PURCHASE, eventValue);
        }

        if (hasToutiao) {
            try {
                PnLog.d(TAG, String.format(Locale.CHINA, "GameReportHelper.onEventPurchase(%s, %s, %s, %s, %s, %s, %s)", "", production_id, production_id, "1", "¥", "true", String.valueOf(amount)));
                // Toutiao receives the amount cast to int, so 6.99 becomes 6 and 0.5 becomes 0.
                // The quantity is fixed at 1, the currency at "¥" and the success flag at true.
                GameReportHelper.onEventPurchase("", production_id, production_id, 1, product_name, "¥", true, (int) amount);
            } catch (Throwable e) {
                PnLog.e(TAG, "paymentSuccess(),巨量统计发生异常：");
                e.printStackTrace();
            }
        }
    }

    /**
     * Events are dropped when PnEventHelper reports them as already tracked. This check applies
     * only when takeNew is true and the name does not start with "dup". Names that
     * eventTrackTransferred recognises stop there; any other name is sent unchanged to Facebook,
     * AppsFlyer, Toutiao and Firebase. For example, "dupspend_1" skips the dedup check and is then
     * handled by the dupspend branch.
     */
    public static void evtTrack(Activity activity, String eventName, boolean takeNew) {
        //用来判断只上报一次，后续不需要

        if (!eventName.startsWith("dup") && takeNew) {
            if (PnEventHelper.getInstance().trackedEvent(eventName)) {
                return;
            }
        }

        //第三方数据转化
        if (eventTrackTransferred(activity, eventName)) {
            return;
        }

        //Facebook自定义上报
        FacebookHelper.getInstance().evtUnlockedAchievement(eventName);

        if (hasAppflyer) {
            HashMap<String, Object> eventValue = new HashMap<String, Object>();
            PnLog.d(TAG, "Appflyer evtTrack: " + eventName);
            AppsFlyerLib.getInstance().logEvent(activity, eventName, eventValue);
        }

        if (hasToutiao) {
            try {
                PnLog.d(TAG, "Toutiao evtTrack：" + eventName);
                // The Toutiao event carries an empty JSON object as its properties.
                AppLog.onEventV3(eventName, new JSONObject());
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
        //Firebase自定义上报
        PnLog.d(TAG, "Firebase evtTrack：" + eventName);
        // Firebase receives an empty Bundle here, whereas mapped events pass null.
        firebaseAnalyticsLogEvent(eventName, new Bundle());
    }

    /**
     * Returns true when the name was translated and reported. Substring checks come before the
     * switch, so any name containing "stdspend" or "dupspend" never reaches it. In those two
     * branches Facebook gets a fixed event ("Donate" or "FindLocation") plus the raw name, and
     * AppsFlyer, Firebase and Toutiao get the raw name.
     */
    private static Boolean eventTrackTransferred(Activity activity, String eventName) {
        Boolean result = false;
        if (eventName.contains("stdspend")) {
            //Facebook
            FacebookHelper.getInstance().evtTrackTransferred("Donate");
            FacebookHelper.getInstance().evtTrackTransferred(eventName);

            //AppsFlyer
            evtTrackTransferredAppsFlyer(activity, eventName);

            //Firebase
            evtTrackTransferredFirebase(eventName);

            //Toutiao
            evtTrackTransferredToutiao(eventName);

            return true;
        } else if (eventName.contains("dupspend")) {
            FacebookHelper.getInstance().evtTrackTransferred("FindLocation");
            FacebookHelper.getInstance().evtTrackTransferred(eventName);

            //AppsFlyer
            evtTrackTransferredAppsFlyer(activity, eventName);

            //Firebase
            evtTrackTransferredFirebase(eventName);

            //Toutiao
            evtTrackTransferredToutiao(eventName);

            return true;
        }


        // Exact names map to fixed per-SDK event names, while Toutiao always gets the original
        // name. For example, "stdrate" sends fb_mobile_rate, af_rate, post_score and stdrate.
        // Unmatched names leave result false, and evtTrack falls through to its generic path.
        switch (eventName) {
            case "stdrate":
                //Facebook
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_rate");

                //AppsFlyer
                evtTrackTransferredAppsFlyer(activity, "af_rate");

                //Firebase
                evtTrackTransferredFirebase("post_score");

                //Toutiao
                evtTrackTransferredToutiao(eventName);

                result = true;
                break;
            case "stdexhausted":
                //Facebook
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_content_view");

                //AppsFlyer
                evtTrackTransferredAppsFlyer(activity, "af_content_view");

                //Firebase
                evtTrackTransferredFirebase("select_content");

                //Toutiao
                evtTrackTransferredToutiao(eventName);

                result = true;
                break;

            case "stdrechargeprompt":
                //Facebook
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_search");

                //AppsFlyer
                evtTrackTransferredAppsFlyer(activity, "af_search");

                //Firebase
                evtTrackTransferredFirebase("search");

                //Toutiao
                evtTrackTransferredToutiao(eventName);

                result = true;
                break;
            // "stdmonthly" maps to "Subscribe" for Facebook but to share events for AppsFlyer and
            // Firebase.
            case "stdmonthly":
                //Facebook
                FacebookHelper.getInstance().evtTrackTransferred("Subscribe");

                //AppsFlyer
                evtTrackTransferredAppsFlyer(activity, "af_share");

                //Firebase
                evtTrackTransferredFirebase("share");

                //Toutiao
                evtTrackTransferredToutiao(eventName);

                result = true;
                break;
            case "stdstaminapurchase":
                //Facebook
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_initiated_checkout");

                //AppsFlyer
                evtTrackTransferredAppsFlyer(activity, "af_initiated_checkout");

                //Firebase
                evtTrackTransferredFirebase("select_promotion");

                //Toutiao
                evtTrackTransferredToutiao(eventName);

                result = true;
                break;
            case "stdtransaction":
                //Facebook
                FacebookHelper.getInstance().evtTrackTransferred("AdClick");

                //AppsFlyer
                evtTrackTransferredAppsFlyer(activity, "af_ad_click");

                //Firebase
                evtTrackTransferredFirebase("view_item");

                //Toutiao
                evtTrackTransferredToutiao(eventName);

                result = true;
                break;
            case "stdrecharge":
                //Facebook
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_spent_credits");

                //AppsFlyer
                evtTrackTransferredAppsFlyer(activity, "af_spent_credits");

                //Firebase
                evtTrackTransferredFirebase("spend_virtual_currency");

                //Toutiao
                evtTrackTransferredToutiao(eventName);

                result = true;
                break;
            case "stdhour1":
                //Facebook
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_payment_info");

                //AppsFlyer
                evtTrackTransferredAppsFlyer(activity, "af_add_payment_info");

                //Firebase
                evtTrackTransferredFirebase("add_payment_info");

                //Toutiao
                evtTrackTransferredToutiao(eventName);

                result = true;
                break;
            case "stdhour3":
                //Facebook
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_to_wishlist");

                //AppsFlyer
                evtTrackTransferredAppsFlyer(activity, "af_add_to_wishlist");

                //Firebase
                evtTrackTransferredFirebase("add_to_wishlist");

                //Toutiao
                evtTrackTransferredToutiao(eventName);

                result = true;
                break;
            case "stdlevel":
                //Facebook
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_to_cart");

                //AppsFlyer
                evtTrackTransferredAppsFlyer(activity, "af_add_to_cart");

                //Firebase
                evtTrackTransferredFirebase("add_to_cart");

                //Toutiao
                evtTrackTransferredToutiao(eventName);

                result = true;
                break;
            // "stdlackofdiamonds" maps to "Schedule" for Facebook, af_customer_segment for
            // AppsFlyer and view_item_list for Firebase.
            case "stdlackofdiamonds":
                //Facebook
                FacebookHelper.getInstance().evtTrackTransferred("Schedule");

                //AppsFlyer
                evtTrackTransferredAppsFlyer(activity, "af_customer_segment");

                //Firebase
                evtTrackTransferredFirebase("view_item_list");

                //Toutiao
                evtTrackTransferredToutiao(eventName);

                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Mapped Firebase events carry no parameters, because the bundle is null.
     */
    private static void evtTrackTransferredFirebase(String eventName) {
        PnLog.d(TAG, "evtTrackTransferredFirebase: " + eventName);
        firebaseAnalyticsLogEvent(eventName, null);
    }

    /**
     * Gated by hasToutiao, so it never touches AppLog when Toutiao was not configured.
     */
    private static void evtTrackTransferredToutiao(String eventName) {
        if (hasToutiao) {
            try {
                PnLog.d(TAG, "evtTrackTransferredToutiao: " + eventName);
                AppLog.onEventV3(eventName, new JSONObject());
            } catch (Throwable tr) {
                tr.printStackTrace();
            }

        } else {
            PnLog.d(TAG, "evtTrackTransferredToutiao: cancel");
        }
    }

    /**
     * Gated by hasAppflyer; the event is logged with an empty value map.
     */
    private static void evtTrackTransferredAppsFlyer(Activity activity, String eventName) {
        if (hasAppflyer) {
            PnLog.d(TAG, "evtTrackTransferredAppsFlyer: " + eventName);
            HashMap<String, Object> eventValue = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().logEvent(activity, eventName, eventValue);
        } else {
            PnLog.d(TAG, "evtTrackTransferredAppsFlyer: cancel");
        }
    }

    /**
     * Returns a fixed string rather than querying the Firebase library at runtime.
     */
    public static String getFirebaseCommonVer() {
        return "21.0.0";
    }

    /**
     * Returns a fixed string, like getFirebaseCommonVer, with no library lookup.
     */
    public static String getFirebaseMessageVer() {
        return "23.1.2";
    }

    /**
     * Checks only the config, not whether initToutiao actually ran; startToutiao relies on it.
     */
    public static boolean hasToutiaoConfig() {
        String appid = PnConfigParameterUtil.getConfig("toutiao_appid");
        boolean ret = !TextUtils.isEmpty(appid);
        return ret;
    }

    /**
     * Config presence only; hasTikTok is what reflects an actual start.
     */
    public static boolean hasTikTokConfig() {
        String appid = PnConfigParameterUtil.getConfig("tiktok_appid");
        boolean ret = !TextUtils.isEmpty(appid);
        return ret;
    }

    /**
     * Below Android 6.0 the permission is granted at install time, so the method returns true
     * without checking.
     */
    private static boolean hasReadPhoneStatePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //android6.0以上需要判断READ_PHONE_STATE权限
            int status = ContextCompat.checkSelfPermission(PnApplication.mPnApplication, Manifest.permission.READ_PHONE_STATE);
            PnLog.d(TAG, "手机状态权限: " + status);

            if (status != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every path ends in startToutiao. It runs at once when the permission is already held, at
     * once without asking when it was prohibited before, and otherwise after the request callback,
     * whatever the user chose.
     */
    public static void initToutiaoWhithPermission(Activity activity) {
        PnLog.d(TAG, "initToutiaoWhithPermission");

        boolean hasPermission = hasReadPhoneStatePermission();
        if (hasPermission) {
            PnLog.d(TAG, "initToutiaoWhithPermission,已经拥有READ_PHONE_STATE权限。执行初始化火山引擎SDK");

            //有READ_PHONE_STATE权限
            startToutiao(activity);
        } else {
            if (Api.getInstance().isProhibitPermission(Manifest.permission.READ_PHONE_STATE)) {
                //被禁止过，不再请求
                PnLog.d(TAG, "initToutiaoWhithPermission,已经禁止READ_PHONE_STATE权限。执行初始化火山引擎SDK");

                startToutiao(activity);
            } else {
                //没有READ_PHONE_STATE权限，发起权限请求
                requestReadPhoneStatePermission(activity, new IRequestPhoneStateListener() {
                    @Override
                    public void onComplete() {
                        PnLog.d(TAG, "initToutiaoWhithPermission,完成READ_PHONE_STATE的请求。执行初始化火山引擎SDK");
                        //权限请求结束后再初始化头条
                        startToutiao(activity);
                    }
                });
            }
        }
    }

    /**
     * Acts only when the permission is missing and not prohibited. With the permission already
     * granted or prohibited it does nothing, so Toutiao is not started on this path.
     */
    public static void initToutiaoWhithPermissionForNewIntent(Activity activity) {
        PnLog.d(TAG, "initToutiaoWhithPermissionForNewIntent");


        boolean prohibitPermission = Api.getInstance().isProhibitPermission(Manifest.permission.READ_PHONE_STATE);
        boolean hasPermission = hasReadPhoneStatePermission();

        if (!hasPermission && !prohibitPermission) {
            PnLog.d(TAG, "initToutiaoWhithPermissionForNewIntent,没有READ_PHONE_STATE权限,也没被禁止。请求权限");

            //发起权限请求
            requestReadPhoneStatePermission(activity, new IRequestPhoneStateListener() {
                @Override
                public void onComplete() {
                    PnLog.d(TAG, "initToutiaoWhithPermissionForNewIntent,完成READ_PHONE_STATE的请求。执行初始化火山引擎SDK");
                    //权限请求结束后再初始化头条
                    startToutiao(activity);
                }
            });
        }
    }

    /**
     * Starts Toutiao only when toutiao_appid is configured. AppLog.onResume with the current
     * activity follows initialisation and is wrapped so that a failure there is only logged.
     */
    private static void startToutiao(Activity activity) {
        if (hasToutiaoConfig()) {

            //初始化头条SDK
            initToutiao(activity);

            try {
                AppLog.onResume(activity);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    /**
     * Fired when the READ_PHONE_STATE request flow ends, whether or not the permission was
     * granted.
     */
    public interface IRequestPhoneStateListener {
        public void onComplete();
    }

    /**
     * Runs only when the "ntauth" provider is configured, and skips a null instance. Errors such
     * as missing classes are caught, but Exceptions are not.
     */
    private static void prefetchMobileNumber(Context context) {
        if (PnUtils.containProvider("ntauth")) {
            PnLog.d(TAG, "Provider初始化网易一键登录");

            try {
                NeteaseQuicklogin util = NeteaseQuicklogin.getInstance(context);
                if (util != null) {
                    util.prefetchMobileNumber();
                }
            } catch (Error error) {
                PnLog.d(TAG, "Provider初始化网易一键登录发生错误");
                error.printStackTrace();
            }
        }
    }

    /**
     * Each outcome calls listener.onComplete: granted, denied, already held, below Android 6.0, or
     * an exception. That guarantees startToutiao follows the request.
     */
    private static void requestReadPhoneStatePermission(Activity activity, IRequestPhoneStateListener listener) {
        PnLog.d(TAG, "国内包。判断是否缺少READ_PHONE_STATE权限");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //android6.0以上需要判断READ_PHONE_STATE权限
                int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
                // The permission is checked again here because the caller's check may have used a
                // different context.
                if (status != PackageManager.PERMISSION_GRANTED) {
                    PnLog.d(TAG, "请求READ_PHONE_STATE权限");
                    PnSDK.requestPermissions(activity, new IRequestPermissionsListener() {
                        @Override
                        public void onSuccess() {
                            PnLog.d(TAG, "请求READ_PHONE_STATE权限成功");
                            listener.onComplete();
                        }

                        @Override
                        public void onFailed() {
                            PnLog.d(TAG, "请求READ_PHONE_STATE权限失败");
                            listener.onComplete();
                        }
                    }, false, Manifest.permission.READ_PHONE_STATE);
                } else {
                    PnLog.d(TAG, "已经拥有READ_PHONE_STATE权限");

                    listener.onComplete();
                }
            } else {
                PnLog.d(TAG, "android版本小于23，不需要申请权限");
                listener.onComplete();
            }
        } catch (Exception error) {
            // The listener is called before the failure is logged, so Toutiao startup proceeds
            // even when requesting the permission throws.
            listener.onComplete();
            PnLog.d(TAG, "请求READ_PHONE_STATE权限发生异常");
            error.printStackTrace();
        }
    }
}
