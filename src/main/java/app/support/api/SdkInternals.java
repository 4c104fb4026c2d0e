// Stand-in for the Helpshift support SDK's internals behind SupportApi (kept beside SupportApi, which it serves): it keeps what it is given
// and hands each call to the delegate the host registered; it talks to no support server.
package app.support.api;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import com.helpshift.util.HelpshiftContext;

import exceptions.InstallException;

final class SdkInternals {
    /**
     * Stays null until setDelegate; until then no call forwards anything.
     */
    private static SupportApi.SupportDelegate delegate;
    private static final Map<String, String> metadata = new HashMap<>();
    private static SupportConfig config;
    private static String pushToken;
    private static int notificationIcon;
    private static boolean installed;

    private SdkInternals() {
    }

    /**
     * Merges into the kept metadata: a key given again keeps its newest value, and logout clears
     * it all.
     */
    static synchronized void updateMetadata(Context context, Map<String, String> values) {
        metadata.putAll(values);
    }

    static synchronized void setDelegate(SupportApi.SupportDelegate value) {
        delegate = value;
    }

    static synchronized void initWithMetadata(Application application, String apiKey, String domain,
                                              String appId, Map<String, Object> installMetadata)
            throws InstallException {
        // Fails before anything is set, so a rejected install leaves the installed flag as it was.
        if (apiKey == null || domain == null || appId == null) {
            throw new InstallException("api key, domain and app id are required");
        }
        // Set even with no delegate or a disabled one; setConfig starts sessions only after this.
        installed = true;
        HelpshiftContext.setApplicationContext(application);
        if (delegate != null && delegate.isEnabled()) {
            delegate.onInstall(application, apiKey, domain, appId, installMetadata);
        }
    }

    static synchronized void setConfig(SupportConfig value) {
        // A config given before install is kept, but no session starts for it when install happens
        // later.
        config = value;
        if (installed && delegate != null && delegate.isEnabled()) {
            delegate.startSession(value);
        }
    }

    /**
     * Leaves the install flag, delegate, push token and icon in place.
     */
    static synchronized void logout() {
        metadata.clear();
        config = null;
    }

    static synchronized void setPushToken(Context context, String token) {
        pushToken = token;
        // Forwarded whenever a delegate exists, whether it is enabled or not and installed or not.
        if (delegate != null) {
            delegate.onPushToken(context, token);
        }
    }

    static synchronized void setNotificationIcon(int icon) {
        notificationIcon = icon;
        if (delegate != null) {
            delegate.onNotificationIcon(icon);
        }
    }
}
