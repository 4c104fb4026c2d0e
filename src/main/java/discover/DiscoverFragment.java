package discover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.BaseFragment;
import flipboard.activities.FlipboardActivity;
import ui.explore.ExploreTab;

/**
 * The explore screen (topics and sections to discover) on its own.
 */
public class DiscoverFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ExploreTab((FlipboardActivity) requireActivity(), container, null).getView();
    }
}
