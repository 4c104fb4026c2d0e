// Stand-in for the Helpshift support SDK's FAQ flow helper.
package helpers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import faqs.FaqListController;

public final class FaqFlowHelper {
    private FaqFlowHelper() {
    }

    /** The FAQ list among the manager's fragments, or null. */
    public static FaqListController findFaqList(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof FaqListController) {
                return (FaqListController) fragment;
            }
        }
        return null;
    }
}
