// Stand-in for the PartyTrack SDK, which no registry serves. It keeps what it is told in `log`,
// so a test can see it, and sends nothing anywhere.
package it.partytrack.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Track {
    public static final List<String> log = new ArrayList<String>();

    public static void start(Context ctx, int appId, String appKey) {
        log.add("start " + appId + " " + appKey);
    }

    public static void payment(String itemName, float price, String currency, int quantity) {
        log.add("payment " + itemName + " " + price + " " + currency + " " + quantity);
    }
}
