// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard.adsession.Owner).
package com.iab.omid.library.flipboard.adsession;

public enum Owner {
    NATIVE, JAVASCRIPT, NONE
}
