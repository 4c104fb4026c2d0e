/*
 * Pages a list of items as media views. Each page gets a new FLMediaView loaded with the image
 * that the subclass's getImage picks for its item, and the view is kept by position until the
 * pager destroys it. The constructor copies the items into the adapter's own list, so later
 * changes to the caller's list are not seen.
 */
package flipboard.gui;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.resources.R;

import flipboard.model.Image;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaPagerAdapter<T> extends PagerAdapter {
    private final List<T> items = new ArrayList<>();
    /**
     * Views keyed by page position: put on instantiate and removed on destroy, so it holds only
     * pages currently attached.
     */
    private SparseArray<View> views = new SparseArray<>();

    public MediaPagerAdapter(List<T> items) {
        setItems(items);
    }

    private T getItem(int position) {
        return this.items.get(position);
    }

    private void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
        this.views.remove(position);
    }

    public int getCount() {
        return this.items.size();
    }

    public abstract Image getImage(T item);

    public final View instantiateItem(ViewGroup container, int position) {
        T item = this.getItem(position);
        FLMediaView mediaView = new FLMediaView(container.getContext());
        mediaView.setBackgroundResource(R.color.media_background);
        ImageLoader.newBuilder(container.getContext()).loadImage(this.getImage(item)).intoMediaView(mediaView);
        this.views.put(position, (View)mediaView);
        container.addView((View)mediaView);
        return mediaView;
    }

    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
