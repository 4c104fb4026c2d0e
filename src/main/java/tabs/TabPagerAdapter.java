package tabs;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * A pager of fragments whose tabs show an icon each (see flipboard.gui.tabs.SlidingTabLayout).
 */
public abstract class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /** The icon of the tab at position, or 0 for none. */
    public abstract int getPageIconResId(int position);
}
