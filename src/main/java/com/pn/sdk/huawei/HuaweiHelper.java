/*
 * Decides whether the app should take the Huawei path. isHarmonyOS is the only public entry and
 * returns true only when the HMS availability class can be loaded and PnUtils reports a Huawei
 * channel build. The private checks for HMS Core and Google Play services call the platform
 * availability APIs, using the application object held in PnApplication.mPnApplication as context.
 * A reflective check reads the OS brand; isHarmonyOS consults none of these three.
 */
package com.pn.sdk.huawei;

import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

public class HuaweiHelper {

    private static final String TAG = "PnSDK HuaweiHelper";

    // 判断操作系统是否 harmony
    private static final String HARMONY_OS = "harmony";

    public static boolean isHarmonyOS() {

        PnLog.d(TAG, "判断是否华为包...");
        // The && stops early, so the channel is queried only when the HMS class exists. The OS
        // brand is not read here, and the device maker is only logged.
        boolean isHarmonyOS = false;

        // 1. 判断是否集成了HMS SDK
        // 2. 判断是否为华为渠道包
        if (isHmsAvailable() && PnUtils.isHuaweiChannel()) {
            PnLog.d(TAG, "设备支持华为系统&&华为渠道包");
            isHarmonyOS = true;
        } else {
            PnLog.d(TAG, "设备厂商：" + Build.MANUFACTURER);

            isHarmonyOS = false;
        }

        return isHarmonyOS;

    }


    /**
     * 判断是否集成了HMS SDK
     *
     * @return 存在HMS SDK类时返回true
     */
    private static boolean isHmsAvailable() {
        PnLog.d(TAG, "isHmsAvailable...");
        // Class.forName both loads and initialises the class. Only ClassNotFoundException is
        // caught, so any other linkage error thrown while loading propagates to the caller.
        try {
            // 检查HMS SDK类是否存在
            Class.forName("com.huawei.hms.api.HuaweiApiAvailability");
            PnLog.d(TAG, "存在华为代码com.huawei.hms.api.HuaweiApiAvailability");
            return true;
        } catch (ClassNotFoundException e) {
            PnLog.w(TAG, "java.lang.ClassNotFoundException: com.huawei.hms.api.HuaweiApiAvailability");
            PnLog.w(TAG, "华为服务不可用。");
            return false;
        }
    }

    /**
     * 判断设备上HMS Core服务是否可用
     *
     * @return 可用时返回true
     */
    private static boolean isHmsCoreServicesAvailable() {
        // Needs the HMS library at run time and a non-null application context. Any exception
        // thrown by the availability call is logged and turns into false.
        try {

            int errorCode = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(PnApplication.mPnApplication);
            PnLog.d(TAG, "isHuaweiMobileServicesAvailable = " + errorCode);
            // com.huawei.hms.api.ConnectionResult.SUCCESS = 0
            boolean isAvailable = (errorCode == 0);

            if (isAvailable) {
                PnLog.d(TAG, "isHuaweiMobileServicesAvailable" + " == " + "com.huawei.hms.api.ConnectionResult.SUCCESS");
            }

            return isAvailable;
        } catch (Exception e) {
            PnLog.e(TAG, "isHmsCoreServicesAvailable error: " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }


    /**
     * 如果设备安装了 Google Play Services，则返回 true，否则返回 false。
     */
    private boolean isGooglePlayServicesAvailable() {
        // This is an instance method, unlike the others, so calling it needs a HuaweiHelper
        // object.
        GoogleApiAvailability googleApiAvailability;
        googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(PnApplication.mPnApplication);
        // ConnectionResult.SUCCESS = 0
        boolean isGMS = (resultCode == 0);
        PnLog.d(TAG, "isGooglePlayServicesAvailable resultCode = " + resultCode + " success = " + isGMS);
        return isGMS;
    }


    /**
     * 是否使用鸿蒙 harmony
     */
    private static boolean isHarmonyOs() {

        boolean isHarmony = false;
        try {
            // Reflection lets this run without a compile-time dependency on the Huawei system
            // class. Catching Throwable turns a missing class, a missing method or a failed call
            // into false. For a static getOsBrand, invoke ignores its receiver argument. The brand
            // is compared without regard to case.
            Class<?> cls = Class.forName("com.huawei.system.BuildEx");
            String osBrand = cls.getMethod("getOsBrand").invoke(cls).toString();
            PnLog.d(TAG, "osBrandStr = " + osBrand);
            isHarmony = HARMONY_OS.equalsIgnoreCase(osBrand);
        } catch (Throwable e) {
            e.printStackTrace();

        }
        return isHarmony;
    }

}
