// Stand-in for the IAB Open Measurement SDK's media events (com.iab.omid.library.flipboard.adsession.media.MediaEvents):
// keeps the player state; reports nothing.
package com.iab.omid.library.flipboard.adsession.media;

import com.iab.omid.library.flipboard.adsession.AdSession;

public final class MediaEvents {
    private final AdSession session;
    private PlayerState playerState = PlayerState.NORMAL;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    /**
     * Accepts any session; the SDK requires NATIVE media-events ownership and an unstarted
     * session.
     */
    public static MediaEvents createMediaEvents(AdSession session) {
        return new MediaEvents(session);
    }

    public void start(float duration, float mediaPlayerVolume) {
    }

    public void firstQuartile() {
    }

    public void midpoint() {
    }

    public void thirdQuartile() {
    }

    public void complete() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void skipped() {
    }

    public void bufferStart() {
    }

    public void bufferFinish() {
    }

    public void playerStateChange(PlayerState playerState) {
        this.playerState = playerState;
    }
}
