/*
 * Inflates a fixed placeholder layout into the container without attaching it, and has no other
 * behaviour.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import res.R;
import app.ui.BaseFragment;

public class PlaceholderFragment extends BaseFragment {
    @Override // app.ui.BaseFragment, androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.placeholder_fragment, viewGroup, false);
    }
}
