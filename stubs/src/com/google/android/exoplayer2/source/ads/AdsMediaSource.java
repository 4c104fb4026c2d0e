// Stand-in for ExoPlayer's ads source (com.google.android.exoplayer2.source.ads.AdsMediaSource): plays only the
// content, since no ad can be fetched here.
package com.google.android.exoplayer2.source.ads;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSpec;

public final class AdsMediaSource implements MediaSource {
    private final MediaSource contentMediaSource;
    private final DataSpec adTagDataSpec;
    private final Object adsId;

    /**
     * The ad factory, loader and view provider are dropped, so no loader is ever started as the
     * library's source does.
     */
    public AdsMediaSource(MediaSource contentMediaSource, DataSpec adTagDataSpec, Object adsId,
                          MediaSource.Factory adMediaSourceFactory, AdsLoader adsLoader,
                          AdsLoader.AdViewProvider adViewProvider) {
        this.contentMediaSource = contentMediaSource;
        this.adTagDataSpec = adTagDataSpec;
        this.adsId = adsId;
    }

    @Override
    public MediaItem getMediaItem() {
        return contentMediaSource.getMediaItem();
    }
}
