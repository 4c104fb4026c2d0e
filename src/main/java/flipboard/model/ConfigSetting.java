/*
 * Plain public fields with built-in starting values, read directly or through a few getters that
 * return the field itself. Primitives without an initializer start at Java's zero default.
 * Reference fields without one start null. The list and map fields that start from
 * Collections.emptyList or emptyMap are shared immutable instances until they are replaced.
 */
package flipboard.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import base.Subscription;

/**
 * The app's remote settings (config.json): URLs, feature switches, limits and ad pacing. Each
 * field keeps its value when the server leaves it out.
 */
public class ConfigSetting extends Subscription {
    /**
     * The URL and version strings have no initializer, so each is null until set, and readers have
     * to handle null.
     */
    public String accountHelpURLString;
    public String appRatingURL;
    public String appRatingBriefingURL;
    public String appDownloadURL;
    public String appDownloadUrlForShareItem;
    public String appDownloadUrlForShareMagazine;
    public String appDownloadUrlForSharePackage;
    public String appLatestVersion;
    public String appMinimumVersion;
    public String communityGuidelinesURLString;
    public String defaultMagazineImageURLString;
    public String privacyPolicyURLString;
    public String termsOfUseURLString;
    /**
     * Starts as a comma-separated list of two permissions, kept as one string.
     */
    public String facebookSingleSignOnReadPermissions = "public_profile,email";
    public String flipboardTvLocalRemoteId;
    public String adBrandSafetyMinAppVersion;
    /**
     * Banner minimums come per key in a map that starts empty, while the native and template
     * minimums below are single strings.
     */
    public Map<String, String> dfpMinAppVersionBanner = Collections.emptyMap();
    public Map<String, String> dfpMinAppVersionBannerBriefing = Collections.emptyMap();
    public String dfpMinAppVersionNative;
    public String dfpMinAppVersionNativeBriefing;
    public String dfpMinAppVersionNativeCustomTemplate;
    public String dfpMinAppVersionNativeCustomTemplateBriefing;
    public String dfpMinAppVersionPromotedStoryboardCustomTemplate;
    public String dfpMinAppVersionPromotedCollectionCustomTemplate;
    public String dfpMinAppVersionFSACustomTemplate;
    public String prerollVideoAdTag;
    public String prerollVideoMinAppVersion;
    public String usageV2Host;
    public String betaUsageV2Host;

    /**
     * Numeric fields with an initializer keep it when unset; for example, passwordMinLength stays
     * 6 and maxSavedItemCount stays 500. Those without one, such as adPrep and maxUpdateAlerts,
     * start at 0.
     */
    public int activeUserMinimumAppUsesLastPeriod = 3;
    public int activeUserMinimumAppUsesPeriod = 7;
    public int adInsertionRange = 1;
    public int adInsertionRangeNGL = 1;
    public int adPrep;
    public int adPrepNGL;
    public int briefingMraidAdsTimeoutSeconds = 10;
    public long dfpMraidAdsTimeoutSeconds = 10;
    public int passwordMinLength = 6;
    public int maxUpdateAlerts;
    public int maxFavoritesCount = 20;
    public int minLaunchesToDisplayRateMe = 10;
    public int minLaunchesToDisplayUpdate = 5;
    public int maxTimesToDisplayRateMe = 3;
    public int maxSavedItemCount = 500;
    public int historyMaxItemCount = 500;
    public int happyUserMinimumDetailViewsSinceLastCrash = 10;
    public int happyUserMinimumDaysSinceLastCrash = 7;
    /**
     * A boxed Integer, so null means no override and is distinct from 0; unboxing it while it is
     * null throws NullPointerException.
     */
    public Integer notificationFetchLimitOverride;
    public int playerAutoPlayCountDownSeconds = 5;
    public int undoScrollToTopThreshold = 10;
    public int flipboardTVMaxItemsToShow = 20;
    public int maxNumberEmailsPerLookupRequest = 100;
    public int showPersistentVideoTimeoutSeconds;
    public int prerollVideoAdPacingPercentToCallAd = 100;
    public int feedFetchInitialItemCount = 20;
    public int feedFetchLoadMoreItemCount = 20;
    public long minTimeToDisplayRateMe;
    public long minTimeToDisplayRateMeAfterRateLater;
    public long magazineFetchInterval = 3600;
    public long maxStateRestoreAgeSeconds = 1800;
    /**
     * Read as milliseconds, as the name says, 600000 is ten minutes.
     */
    public long locationIntervalMs = 600000;
    public long pauseNetworkAfterBackgroundedDelay = 60000;
    public long pauseNetworkAfterBackgroundedDelayWifi = 300000;
    public long refetchSectionsAndConfigJSONBackgroundDuration = 3600;
    public long pingIntervalSeconds = 30;
    public long itemStateRestoreMaximumAgeInterval = 3600;
    public long prerollVideoAdMinContentDuration;
    public long prerollVideoAdPacingMinSecondsBetweenAds;
    public float imageMaxFullBleedRatioDifference = 0.2f;

    /**
     * Boolean switches start false unless initialized; allowSharingImageData and
     * allowUsingPreloadedArticleContent below start true.
     */
    public boolean disableAdReportButton;
    /**
     * A boxed Boolean, so it can be null as well as true or false; reading it as a primitive while
     * it is null throws NullPointerException.
     */
    public Boolean disableAdReportAttachmentUpload;
    public boolean disableConsentGDPR;
    public boolean disableInMobiUnifiedId;
    public boolean disableLocationMonitoring;
    public boolean disableNetworkingWhenPaused;
    public boolean disableUserCommsApi;
    public boolean disableOpenMeasurementSDK;
    public boolean disableAmazonTAM;
    public boolean disableAmazonTAMBriefing;
    public boolean disableRenderRateFlipBeforeFirstAd;
    public boolean enableBrandSafetyPerformanceTracking;
    public boolean enableBriefingDfpPersistentVideoAds;
    public boolean enableFlipboardIconInAppDrawerFromBriefing;
    public boolean enableStorySearch;
    public boolean forceNglForTopicSpaces;
    public boolean enableSamsungSso;
    /**
     * Boxed like disableAdReportAttachmentUpload, so null stands for unset.
     */
    public Boolean forceRefresh;
    public boolean happyUserHasOwnLocale;
    public boolean installFlipboardShortcutFromBriefing;
    public boolean openLayoutLinksInButton;
    public boolean openLayoutLinksInButtonOnWifiOnly;
    public boolean readerEnabled;
    public boolean readerEduEnabled;
    public boolean reregisterFcmTokenOnNewAppVersion;
    public boolean showThanks;
    public boolean showThanksForNonSamsungDevices;
    public boolean allowSharingImageData = true;
    public boolean allowUsingPreloadedArticleContent = true;
    public boolean sendAdUsageEventsToFlint;
    public boolean modifyUserAgentForTabletServiceLogin;
    public boolean logUpdateFeedFailuresCausedByNetworkErrors;

    /**
     * Lists that start as Collections.emptyList are immutable: adding to one throws
     * UnsupportedOperationException, so replace the list instead.
     */
    public List<String> allowedVideoFileExtensions = Collections.emptyList();
    /**
     * Has no initializer, so it is null rather than empty when unset, unlike buttonDomainConfigs
     * below.
     */
    public List<String> buttonAdDomains;
    /**
     * Each entry decides on its own, through shouldOpenWithButton, whether a link's domain, path
     * and query match it.
     */
    public List<ButtonDomainConfig> buttonDomainConfigs = Collections.emptyList();
    public List<String> buttonMagazines = Collections.emptyList();
    public List<String> buttonPublisherDomains = Collections.emptyList();
    public List<String> photoSaveDomainBlacklist = Collections.emptyList();
    public List<String> imageAttributionDomainBlacklist = Collections.emptyList();
    public List<String> locationAvailableLocales = Collections.emptyList();
    public List<String> readerLocaleBlacklist = Collections.emptyList();
    public List<String> topicLocales = Collections.emptyList();
    public List<String> topicLanguageCodes = Collections.emptyList();
    public List<String> topicCountryCodes = Collections.emptyList();
    public List<String> debugUsers = Collections.emptyList();
    public List<String> webViewAppIntentBlacklist = Collections.emptyList();
    /**
     * Maps each key to a list of integers. It starts as the immutable empty map, so get on a
     * missing key returns null.
     */
    public Map<String, List<Integer>> adPacing = Collections.emptyMap();
    public Map<String, List<Integer>> adPacingNGL = Collections.emptyMap();
    /**
     * These four have no initializer and are null when unset; pins holds ConfigPin entries.
     */
    public List<String> pushNotificationSettings;
    public List<ConfigPin> pins;
    public Map<String, Object> pushNotificationSettingsDefaults;
    public Map<String, List<String>> pushNotificationSettingsGrouped;
    public List<FlipboardTvContentGroup> flipboardTvHomeContents = Collections.emptyList();
    public List<FlipboardTvContentGroup> flipboardTvHomeContentsNoSub = Collections.emptyList();

    /**
     * Each getter returns its field as it is, with no copy or fallback, so null values and the
     * shared empty collections reach the caller unchanged.
     */
    public String getAccountHelpURLString() {
        return accountHelpURLString;
    }

    public String getAppRatingURL() {
        return appRatingURL;
    }

    public String getAppRatingBriefingURL() {
        return appRatingBriefingURL;
    }

    public String getAppDownloadUrlForShareItem() {
        return appDownloadUrlForShareItem;
    }

    public String getAppDownloadUrlForShareMagazine() {
        return appDownloadUrlForShareMagazine;
    }

    public String getAppDownloadUrlForSharePackage() {
        return appDownloadUrlForSharePackage;
    }

    public String getCommunityGuidelinesURLString() {
        return communityGuidelinesURLString;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, List<Integer>> getAdPacing() {
        return adPacing;
    }

    public Map<String, List<Integer>> getAdPacingNGL() {
        return adPacingNGL;
    }

    /**
     * True unless set otherwise, from its initializer.
     */
    public boolean getAllowSharingImageData() {
        return allowSharingImageData;
    }

    public boolean getAllowUsingPreloadedArticleContent() {
        return allowUsingPreloadedArticleContent;
    }

    /**
     * Starts as the immutable empty list, so it is empty rather than null unless it is set to
     * null.
     */
    public List<String> getDebugUsers() {
        return debugUsers;
    }

    public boolean getDisableAmazonTAM() {
        return disableAmazonTAM;
    }

    public boolean getDisableAmazonTAMBriefing() {
        return disableAmazonTAMBriefing;
    }

    public boolean getDisableOpenMeasurementSDK() {
        return disableOpenMeasurementSDK;
    }

    public boolean getDisableRenderRateFlipBeforeFirstAd() {
        return disableRenderRateFlipBeforeFirstAd;
    }

    public boolean getDisableUserCommsApi() {
        return disableUserCommsApi;
    }

    /**
     * Starts at 3600 from its initializer.
     */
    public long getItemStateRestoreMaximumAgeInterval() {
        return itemStateRestoreMaximumAgeInterval;
    }

    /**
     * Starts at 100.
     */
    public int getMaxNumberEmailsPerLookupRequest() {
        return maxNumberEmailsPerLookupRequest;
    }

    public boolean getModifyUserAgentForTabletServiceLogin() {
        return modifyUserAgentForTabletServiceLogin;
    }

    public boolean getSendAdUsageEventsToFlint() {
        return sendAdUsageEventsToFlint;
    }

    /**
     * Starts as the immutable empty list, so callers get an empty list rather than null when it is
     * unset.
     */
    public List<String> getWebViewAppIntentBlacklist() {
        return webViewAppIntentBlacklist;
    }
}
