// Stand-in for ExoPlayer's default source factory (com.google.android.exoplayer2.upstream.DefaultDataSourceFactory).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DefaultHttpDataSource.Factory httpFactory;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        httpFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
    }

    @Override
    public DataSource createDataSource() {
        // Gives HTTP only; the library also reads files and assets.
        return httpFactory.createDataSource();
    }
}
