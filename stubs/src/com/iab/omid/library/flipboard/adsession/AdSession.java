// Stand-in for the IAB Open Measurement SDK's ad session (com.iab.omid.library.flipboard.adsession.AdSession):
// keeps its view and whether it is running; measures nothing.
package com.iab.omid.library.flipboard.adsession;

import android.view.View;

public final class AdSession {
    final AdSessionConfiguration configuration;
    final AdSessionContext context;
    private View adView;
    boolean started;
    boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession(configuration, context);
    }

    public void registerAdView(View adView) {
        this.adView = adView;
    }

    public void start() {
        started = true;
    }

    public void finish() {
        finished = true;
        adView = null;
    }
}
