// Stand-in for the Helpshift support SDK's base fragment of its screens: toolbar title and what kind of screen it is.
package app.support.search;

import android.content.res.Configuration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class BaseFragment extends Fragment {

    public void setToolbarTitle(String title) {
        FragmentActivity activity = getActivity();
        if (activity != null && shouldShowToolbar()) {
            activity.setTitle(title);
        }
    }

    public boolean shouldShowToolbar() {
        return false;
    }

    public boolean isChangingConfigurations() {
        FragmentActivity activity = getActivity();
        return activity != null && activity.isChangingConfigurations();
    }

    public boolean isScreenLarge() {
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isFormScreen() {
        return false;
    }

    public boolean isSearchable() {
        return false;
    }

    public void onBackPressed() {
    }
}
