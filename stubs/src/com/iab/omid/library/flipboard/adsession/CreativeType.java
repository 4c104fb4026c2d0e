// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard.adsession.CreativeType).
package com.iab.omid.library.flipboard.adsession;

public enum CreativeType {
    DEFINED_BY_JAVASCRIPT, HTML_DISPLAY, NATIVE_DISPLAY, VIDEO, AUDIO
}
