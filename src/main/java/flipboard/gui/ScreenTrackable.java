package flipboard.gui;

import android.view.View;

/**
 * A page whose time on screen is tracked: it gives its view and hears when it starts and stops
 * being seen.
 */
public interface ScreenTrackable {

    View getView();

    default void onImpressionStart(String screenName, String src) {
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
