// Stand-in for ExoPlayer's data spec (com.google.android.exoplayer2.upstream.DataSpec).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
