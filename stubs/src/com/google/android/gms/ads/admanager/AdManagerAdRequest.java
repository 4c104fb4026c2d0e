// Stand-in for the Google Mobile Ads SDK's Ad Manager request (com.google.android.gms.ads.admanager.AdManagerAdRequest):
// holds the targeting given.
package com.google.android.gms.ads.admanager;

import android.location.Location;
import com.google.android.gms.ads.AdRequest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdManagerAdRequest extends AdRequest {
    private final Map<String, List<String>> customTargeting;
    private final String publisherProvidedId;
    private final String contentUrl;
    private final Location location;

    private AdManagerAdRequest(Builder builder) {
        customTargeting = builder.customTargeting;
        publisherProvidedId = builder.publisherProvidedId;
        contentUrl = builder.contentUrl;
        location = builder.location;
    }

    /**
     * Returns a map here; the SDK's getter returns a Bundle.
     */
    public Map<String, List<String>> getCustomTargeting() {
        return customTargeting;
    }

    public String getPublisherProvidedId() {
        return publisherProvidedId;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public Location getLocation() {
        return location;
    }

    public static final class Builder {
        private final Map<String, List<String>> customTargeting = new LinkedHashMap<>();
        private String publisherProvidedId;
        private String contentUrl;
        private Location location;

        public Builder addCustomTargeting(String key, String value) {
            List<String> values = new ArrayList<>();
            values.add(value);
            customTargeting.put(key, values);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, new ArrayList<>(values));
            return this;
        }

        public Builder setPublisherProvidedId(String publisherProvidedId) {
            this.publisherProvidedId = publisherProvidedId;
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
