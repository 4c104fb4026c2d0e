/*
 * Static entry point for the host app. Every method except initialize passes its arguments
 * unchanged to the matching SdkInternals call. initialize is the only method that reshapes its
 * input: it turns typed SessionOptions into the plain map that the deprecated initWithMetadata
 * expects. SupportDelegate is the callback contract that setDelegate hands on.
 */
package app.support.api;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class SupportApi {

    public static void updateMetadata(Context context, Map<String, String> metadata) {
        SdkInternals.updateMetadata(context, metadata);
    }

    public static void setDelegate(SupportDelegate delegate) {
        SdkInternals.setDelegate(delegate);
    }

    @Deprecated
    public static void initWithMetadata(Application application, String api_key, String domain,
                                        String app_id, Map<String, Object> metadata)
            throws exceptions.InstallException {
        SdkInternals.initWithMetadata(application, api_key, domain, app_id, metadata);
    }

    public static void initialize(Application application, String api_key, String domain,
                                  String app_id, SessionOptions metadata)
            throws exceptions.InstallException {
        // A null SessionOptions gives an empty map rather than null, so initWithMetadata always
        // receives a map. Keys from toMap with the same name overwrite nothing, because the map
        // starts empty.
        Map<String, Object> metadataMap = new HashMap<>();
        if (metadata != null) {
            metadataMap.putAll(metadata.toMap());
        }

        // Goes through the deprecated method, so both entry points reach SdkInternals the same
        // way.
        initWithMetadata(application, api_key, domain, app_id, metadataMap);
    }

    public static void setConfig(SupportConfig config) {
        SdkInternals.setConfig(config);
    }

    public static void logout() {
        SdkInternals.logout();
    }

    public static void setPushToken(Context context, String token) {
        SdkInternals.setPushToken(context, token);
    }

    public static void setNotificationIcon(int icon) {
        SdkInternals.setNotificationIcon(icon);
    }

    /**
     * Callbacks passed in through setDelegate, covering install, session start, notification
     * intents, push tokens and the notification icon.
     */
    public interface SupportDelegate {
        void onInstall(Application application, String api_key, String domain,
                       String app_id, Map<String, Object> metadata);

        void onInstallLegacy(Application application, String api_key, String domain,
                             String app_id, Map<String, Object> metadata);

        boolean isEnabled();

        boolean startSession(SupportConfig config);

        void onNotificationIntent(Context context, Intent intent);

        void onPushToken(Context context, String token);

        void onNotificationIcon(int icon);
    }
}
