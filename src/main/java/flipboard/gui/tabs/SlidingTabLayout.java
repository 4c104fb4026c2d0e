package flipboard.gui.tabs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import tabs.TabPagerAdapter;

/**
 * A row of icon tabs over a ViewPager: one tab a page, with the adapter's icon.
 */
public class SlidingTabLayout extends TabLayout {

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Joins the tabs to the pager, gives each tab its icon and selects the tab at selected. */
    public void setupWithViewPager(int selected, ViewPager viewPager, TabPagerAdapter adapter) {
        setupWithViewPager(viewPager);
        for (int i = 0; i < getTabCount(); i++) {
            Tab tab = getTabAt(i);
            int icon = adapter.getPageIconResId(i);
            if (tab != null && icon != 0) {
                tab.setIcon(icon);
            }
        }
        viewPager.setCurrentItem(selected);
    }
}
