// Stand-in for the TapDB (TyrantDB) tracking SDK, which no registry serves. It keeps what it is
// told in `log`, so a test can see it, and sends nothing anywhere.
package com.xindong.tyrantdb;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TyrantdbGameTracker {
    public static final List<String> log = new ArrayList<String>();

    public enum TGTUserType { TGTTypeRegistered }

    public enum TGTUserSex { TGTSexMale, TGTSexFemale, TGTSexUnknown }

    public static void setHost(String host) {
        log.add("setHost " + host);
    }

    public static void init(Context ctx, String appId, String channel, String version, boolean requestPermission) {
        log.add("init " + appId + " " + channel);
    }

    public static void setUser(String userId, TGTUserType type, TGTUserSex sex, int age, String name) {
        log.add("setUser " + userId + " " + type + " " + sex + " " + age + " " + name);
    }

    public static void setServer(String server) {
        log.add("setServer " + server);
    }

    public static void setLevel(int level) {
        log.add("setLevel " + level);
    }

    public static void onChargeOnlySuccess(String orderId, String product, long amount, String currencyType, long virtualCurrencyAmount, String payment) {
        log.add("onChargeOnlySuccess " + orderId + " " + product + " " + amount + " " + currencyType);
    }
}
