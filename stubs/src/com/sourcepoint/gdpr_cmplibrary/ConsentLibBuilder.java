// Stand-in for Sourcepoint's GDPR consent library builder (com.sourcepoint.gdpr_cmplibrary.ConsentLibBuilder).
package com.sourcepoint.gdpr_cmplibrary;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class ConsentLibBuilder {
    final Integer accountId;
    final String property;
    final Integer propertyId;
    final String pmId;
    final Activity activity;
    final Map<String, String> targetingParams = new HashMap<>();
    boolean stagingCampaign;
    String authId;
    GDPRConsentLib.onConsentUIReadyCallback onConsentUIReady;
    GDPRConsentLib.onConsentUIFinishedCallback onConsentUIFinished;
    GDPRConsentLib.OnConsentReadyCallback onConsentReady;
    GDPRConsentLib.OnErrorCallback onError;

    ConsentLibBuilder(Integer accountId, String property, Integer propertyId, String pmId, Activity activity) {
        this.accountId = accountId;
        this.property = property;
        this.propertyId = propertyId;
        this.pmId = pmId;
        this.activity = activity;
    }

    public ConsentLibBuilder setTargetingParam(String key, String value) {
        targetingParams.put(key, value);
        return this;
    }

    public ConsentLibBuilder setStagingCampaign(boolean staging) {
        stagingCampaign = staging;
        return this;
    }

    public ConsentLibBuilder setAuthId(String authId) {
        this.authId = authId;
        return this;
    }

    public ConsentLibBuilder setOnConsentUIReady(GDPRConsentLib.onConsentUIReadyCallback callback) {
        onConsentUIReady = callback;
        return this;
    }

    public ConsentLibBuilder setOnConsentUIFinished(GDPRConsentLib.onConsentUIFinishedCallback callback) {
        onConsentUIFinished = callback;
        return this;
    }

    public ConsentLibBuilder setOnConsentReady(GDPRConsentLib.OnConsentReadyCallback callback) {
        onConsentReady = callback;
        return this;
    }

    public ConsentLibBuilder setOnError(GDPRConsentLib.OnErrorCallback callback) {
        onError = callback;
        return this;
    }

    public GDPRConsentLib build() {
        return new GDPRConsentLib(this);
    }
}
