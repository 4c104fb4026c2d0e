// Stand-in for the Google IMA SDK's settings (com.google.ads.interactivemedia.v3.api.ImaSdkSettings).
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
    private String language = "en";

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
