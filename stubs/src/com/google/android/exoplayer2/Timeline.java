// Stand-in for ExoPlayer's timeline (com.google.android.exoplayer2.Timeline): the stand-in player's is empty until
// media is set.
package com.google.android.exoplayer2;

public class Timeline {
    public static final Timeline EMPTY = new Timeline(0);
    private final int windowCount;

    public Timeline(int windowCount) {
        this.windowCount = windowCount;
    }

    public boolean isEmpty() {
        return windowCount == 0;
    }
}
