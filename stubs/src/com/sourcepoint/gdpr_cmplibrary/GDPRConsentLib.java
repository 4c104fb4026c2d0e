// Stand-in for Sourcepoint's GDPR consent library (com.sourcepoint.gdpr_cmplibrary.GDPRConsentLib): no
// network and no consent UI; running it reports the consent service as not available, on the main thread after the call.
package com.sourcepoint.gdpr_cmplibrary;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class GDPRConsentLib {
    public interface onConsentUIReadyCallback {
        void run(View view);
    }

    public interface onConsentUIFinishedCallback {
        void run(View view);
    }

    public interface OnConsentReadyCallback {
        void run(GDPRUserConsent consent);
    }

    public interface OnErrorCallback {
        void run(ConsentLibException error);
    }

    private final ConsentLibBuilder builder;

    GDPRConsentLib(ConsentLibBuilder builder) {
        this.builder = builder;
    }

    public static ConsentLibBuilder newBuilder(Integer accountId, String property, Integer propertyId, String pmId,
                                               Activity activity) {
        return new ConsentLibBuilder(accountId, property, propertyId, pmId, activity);
    }

    public void run() {
        reportNotAvailable();
    }

    public void showPm() {
        reportNotAvailable();
    }

    /** The answer comes later on the main thread, as the service's would, not while the caller is still asking. */
    private void reportNotAvailable() {
        if (builder.onError != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    builder.onError.run(new ConsentLibException("Sourcepoint consent service not available")));
        }
    }
}
