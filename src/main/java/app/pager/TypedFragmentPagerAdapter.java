/*
 * Keeps a position-indexed record of the fragments the parent FragmentPagerAdapter currently has
 * attached, along with the fragment marked primary. instantiateItem records each fragment after
 * the superclass creates or reattaches it, destroyItem removes it, and setPrimaryItem updates the
 * current page.
 */
package app.pager;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public abstract class TypedFragmentPagerAdapter<T extends Fragment> extends FragmentPagerAdapter implements PageProvider {
    
    private final SparseArray<T> fragments = new SparseArray();
    private T primaryItem;

    public TypedFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The comparison is by reference, so the primary reference is cleared exactly when that
        // same page is torn down and is never left pointing at a detached fragment.
        if (primaryItem == object) {
            primaryItem = null;
        }
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T fragment = (T) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        primaryItem = (T) object;
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }

}
