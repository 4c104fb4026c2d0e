// Stand-in for the InMobi ads SDK entry point (com.inmobi.sdk.InMobiSdk): no network; init reports the SDK
// as not available, and the consent given is kept.
package com.inmobi.sdk;

import android.content.Context;
import org.json.JSONObject;

public final class InMobiSdk {
    private static JSONObject gdprConsent;

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId, JSONObject consentObject, SdkInitializationListener listener) {
        gdprConsent = consentObject;
        if (listener != null) {
            listener.onInitializationComplete(new Error("InMobi SDK not available"));
        }
    }

    public static void updateGDPRConsent(JSONObject consentObject) {
        gdprConsent = consentObject;
    }
}
