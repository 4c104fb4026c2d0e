package flipboard.gui;

import android.view.View;

import ads.ProfileView;

/**
 * A page whose time on screen is tracked: it gives its view and hears when it starts and stops
 * being seen.
 */
public interface ScreenTrackable {

    View getView();

    /** Starting to be seen is entering the page: it loads what it shows (the profile refetches its metrics and lists). */
    default void onImpressionStart(String screenName, String src) {
        if (this instanceof ProfileView) {
            ((ProfileView) this).onProfileShown(screenName, src);
        }
        onEnterPage(src, screenName);
    }

    default void onImpressionEnd() {
    }

    default void onEnterPage(String usageSourceNav, String usageSourceNavDetail) {
    }

    default void onAccountChanged(String oldUserId, String newUserId) {
    }

    default void onSearchSelected(String initialSearchTerm, String page) {
    }

    default void onScreenHidden() {
    }

    default void onDestroy() {
    }
}
