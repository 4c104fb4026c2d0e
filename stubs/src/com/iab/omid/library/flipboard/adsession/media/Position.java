// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard.adsession.media.Position).
package com.iab.omid.library.flipboard.adsession.media;

public enum Position {
    PREROLL, MIDROLL, POSTROLL, STANDALONE
}
