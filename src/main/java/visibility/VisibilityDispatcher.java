package visibility;

import android.view.View;
import android.view.ViewGroup;

import ads.AdImpressionTarget;

/**
 * Tells every view of a tree that takes visibility changes (an AdImpressionTarget) that the tree
 * came into sight or left it.
 */
public final class VisibilityDispatcher {

    private VisibilityDispatcher() {
    }

    public static void dispatch(View root, boolean visible) {
        if (root instanceof AdImpressionTarget) {
            ((AdImpressionTarget) root).onVisibilityChanged(visible);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                dispatch(group.getChildAt(i), visible);
            }
        }
    }
}
