// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard.adsession.ImpressionType).
package com.iab.omid.library.flipboard.adsession;

public enum ImpressionType {
    DEFINED_BY_JAVASCRIPT, UNSPECIFIED, LOADED, BEGIN_TO_RENDER, ONE_PIXEL, VIEWABLE, AUDIBLE, OTHER
}
