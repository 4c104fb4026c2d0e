/*
 * Holds plain fields, read either directly or through a few accessors. The paywall-page accessors
 * each take whether the user may subscribe. They choose between a page and its NoSubscribe variant
 * through the single rule in pick, so the fallback behaves the same for every sign-in state and
 * device.
 */
package flipboard.model;

import java.util.Collections;
import java.util.List;

import base.Subscription;

/**
 * A service the app can sign in to or read from (services.json): how it authenticates, what its
 * login page and paywall pages look like, and how its shares and comments behave.
 */
public class ConfigService extends Subscription {
    /**
     * The service's key: getService returns it, and displayName falls back to it when name is
     * null.
     */
    public String id;
    public String name;
    public String icon;
    public String authenticationMode;
    public String subscribeWebLink;
    public String pastTenseShareAlertTitle;
    public boolean isSubscriptionService;
    public boolean fromServer;
    public boolean canRead;
    public boolean newestCommentsFirst;
    /**
     * Starts true, so a service that leaves it out keeps default share text on; the booleans
     * around it start false.
     */
    public boolean defaultShareTextEnabled = true;
    public boolean meteringShowRoadblockViewsEverywhere;
    /**
     * The login page's size for each tablet orientation; a service that leaves them out gets 0.
     */
    public int loginPageTabletPortraitWidth;
    public int loginPageTabletPortraitHeight;
    public int loginPageTabletLandscapeWidth;
    public int loginPageTabletLandscapeHeight;
    /**
     * Both start as the shared immutable empty list, so adding to one throws unless it has been
     * replaced.
     */
    public List<String> contentDomainURLs = Collections.emptyList();
    public List<String> whitelistedDeviceNames = Collections.emptyList();

    /** The paywall pages, per sign-in state and device; the NoSubscribe ones offer no purchase. */
    public String stateNonAuthenticatedHTML;
    /**
     * stateNonAuthenticatedHTML above has no accessor and no NoSubscribe variant; the fields from
     * here on come in pairs that pick chooses between.
     */
    public String stateNonAuthenticatedSmartphoneHTML;
    public String stateNonAuthenticatedTabletHTML;
    public String stateNonAuthenticatedSmartphoneNoSubscribeHTML;
    public String stateNonAuthenticatedTabletNoSubscribeHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneHTML;
    public String stateAuthenticatedNonSubscriberTabletHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneNoSubscribeHTML;
    public String stateAuthenticatedNonSubscriberTabletNoSubscribeHTML;
    public String stateAuthenticatedNonEntitledSmartphoneHTML;
    public String stateAuthenticatedNonEntitledTabletHTML;
    public String stateAuthenticatedNonEntitledSmartphoneNoSubscribeHTML;
    public String stateAuthenticatedNonEntitledTabletNoSubscribeHTML;

    public String getService() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Example: name null and id "x" gives "x"; if both are null, the result is null.
     */
    public String displayName() {
        return name != null ? name : id;
    }

    public String pastTenseShareAlertTitle() {
        return pastTenseShareAlertTitle;
    }

    /**
     * Returns offer when the user may subscribe, or when no NoSubscribe variant exists; otherwise
     * it returns noOffer. Example: false with noOffer null still gives offer, so a service that
     * sends only the plain page shows it to everyone. offer itself may be null.
     */
    private static String pick(boolean allowedToSubscribe, String offer, String noOffer) {
        return allowedToSubscribe || noOffer == null ? offer : noOffer;
    }

    public String stateNonAuthenticatedSmartphoneHTML(boolean allowedToSubscribe) {
        return pick(allowedToSubscribe, stateNonAuthenticatedSmartphoneHTML, stateNonAuthenticatedSmartphoneNoSubscribeHTML);
    }

    public String stateNonAuthenticatedTabletHTML(boolean allowedToSubscribe) {
        return pick(allowedToSubscribe, stateNonAuthenticatedTabletHTML, stateNonAuthenticatedTabletNoSubscribeHTML);
    }

    public String stateAuthenticatedNonSubscriberSmartphoneHTML(boolean allowedToSubscribe) {
        return pick(allowedToSubscribe, stateAuthenticatedNonSubscriberSmartphoneHTML, stateAuthenticatedNonSubscriberSmartphoneNoSubscribeHTML);
    }

    public String stateAuthenticatedNonSubscriberTabletHTML(boolean allowedToSubscribe) {
        return pick(allowedToSubscribe, stateAuthenticatedNonSubscriberTabletHTML, stateAuthenticatedNonSubscriberTabletNoSubscribeHTML);
    }

    public String stateAuthenticatedNonEntitledSmartphoneHTML(boolean allowedToSubscribe) {
        return pick(allowedToSubscribe, stateAuthenticatedNonEntitledSmartphoneHTML, stateAuthenticatedNonEntitledSmartphoneNoSubscribeHTML);
    }

    public String stateAuthenticatedNonEntitledTabletHTML(boolean allowedToSubscribe) {
        return pick(allowedToSubscribe, stateAuthenticatedNonEntitledTabletHTML, stateAuthenticatedNonEntitledTabletNoSubscribeHTML);
    }
}
