/*
 * Stand-in for the AppsFlyer analytics SDK (an outside service that cannot be had here): logEvent
 * writes the event and its values to logcat under the tag AppsFlyer.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Only logged here; the SDK sends the event to its servers.
        Log.i("AppsFlyer", "logEvent " + eventName + " " + new TreeMap<>(eventValues));
    }
}
