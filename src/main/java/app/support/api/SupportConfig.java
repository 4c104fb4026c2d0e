/*
 * Carries the domain, API key, app name and app id for starting a session. Values can only be set
 * through SupportConfigBuilder, and SupportConfig has no setters. The builder validates domain and
 * key with HSPattern when it is created. appId and appName are optional and default to null.
 */
package app.support.api;

import com.helpshift.util.HSPattern;

public class SupportConfig {
    private String domain;
    private String apiKey;
    private String appName;
    private String appId;

    private SupportConfig(SupportConfigBuilder builder) {
        this.domain = builder.domain;
        this.apiKey = builder.apiKey;
        this.appName = builder.appName;
        this.appId = builder.appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getDomain() {
        return domain;
    }

    public String getAppName() {
        return appName;
    }

    public static final class SupportConfigBuilder {
        private String domain = null;
        private String apiKey = null;
        private String appName;
        private String appId;

        public SupportConfigBuilder(String domain, String apiKey) {
            if (!HSPattern.checkDomain(domain)) {
                // If either check fails, neither value is stored. For example, a valid domain with
                // a bad key leaves both domain and apiKey null, and build() does not reject that.
                return;
            }
            if (!HSPattern.checkApiKey(apiKey)) {
                return;
            }
            this.domain = domain;
            this.apiKey = apiKey;
        }

        public SupportConfig build() {
            // Copies the builder's current values, so later setter calls do not change configs
            // that were already built.
            return new SupportConfig(this);
        }

        public SupportConfigBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public SupportConfigBuilder setAppName(String appName) {
            this.appName = appName;
            return this;
        }
    }
}
