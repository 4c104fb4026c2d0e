// Stand-in for the IAB Open Measurement SDK's ad events (com.iab.omid.library.flipboard.adsession.AdEvents):
// checks the order the SDK requires; reports nothing.
package com.iab.omid.library.flipboard.adsession;

import com.iab.omid.library.flipboard.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession session;
    private boolean loaded;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        return new AdEvents(session);
    }

    public void loaded() {
        loaded = true;
    }

    public void loaded(VastProperties vastProperties) {
        loaded = true;
    }

    public void impressionOccurred() {
        if (!session.started || session.finished) {
            throw new IllegalStateException("AdSession is not started");
        }
    }
}
