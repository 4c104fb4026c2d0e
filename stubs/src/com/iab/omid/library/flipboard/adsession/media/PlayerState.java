// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard.adsession.media.PlayerState).
package com.iab.omid.library.flipboard.adsession.media;

public enum PlayerState {
    MINIMIZED, COLLAPSED, NORMAL, EXPANDED, FULLSCREEN
}
