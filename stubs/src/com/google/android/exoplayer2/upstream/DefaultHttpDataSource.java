// Stand-in for ExoPlayer's HTTP source (com.google.android.exoplayer2.upstream.DefaultHttpDataSource): keeps its
// settings; reads nothing.
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only the user agent and a copy of the headers, with no open or read, unlike ExoPlayer's
 * source, which fetches over HTTP.
 */
public final class DefaultHttpDataSource implements DataSource {
    private final String userAgent;
    private final Map<String, String> requestProperties;

    DefaultHttpDataSource(String userAgent, Map<String, String> requestProperties) {
        this.userAgent = userAgent;
        this.requestProperties = requestProperties;
    }

    public static final class Factory implements DataSource.Factory {
        private String userAgent;
        private final Map<String, String> defaultRequestProperties = new HashMap<>();

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            this.defaultRequestProperties.clear();
            this.defaultRequestProperties.putAll(defaultRequestProperties);
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(userAgent, new HashMap<>(defaultRequestProperties));
        }
    }
}
