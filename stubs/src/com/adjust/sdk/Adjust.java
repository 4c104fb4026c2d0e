// Stand-in for the Adjust attribution SDK (com.adjust.sdk.Adjust): keeps the config and session parameters
// in memory, sends nothing; the attribution stays empty.
package com.adjust.sdk;

import java.util.HashMap;
import java.util.Map;

public final class Adjust {
    private static AdjustConfig config;
    private static final AdjustAttribution attribution = new AdjustAttribution();
    private static final Map<String, String> sessionCallbackParameters = new HashMap<>();

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void trackEvent(AdjustEvent event) {
    }

    public static AdjustAttribution getAttribution() {
        return attribution;
    }

    public static void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
    }
}
