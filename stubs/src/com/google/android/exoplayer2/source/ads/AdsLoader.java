// Stand-in for ExoPlayer's ads loader interface (com.google.android.exoplayer2.source.ads.AdsLoader).
package com.google.android.exoplayer2.source.ads;

import com.google.android.exoplayer2.Player;

public interface AdsLoader {
    void setPlayer(Player player);

    void release();

    interface AdViewProvider {
    }
}
