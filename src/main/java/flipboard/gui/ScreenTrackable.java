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
}
