/*
 * The frame holds one full-size ImageView that scales to fit, centered. setItem stores the item
 * and loads its available image into that view. getItem returns the stored item, which is null
 * until setItem is called.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.model.FeedItem;
import flipboard.util.ImageLoader;

/**
 * A video item's detail page: the video's still image; tapping it (the layout's video_click_target)
 * plays the video.
 */
public class VideoDetailView extends FrameLayout {

    private final ImageView imageView;
    private FeedItem item;

    public VideoDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setItem(FeedItem item) {
        this.item = item;
        // item must be non-null, since its image is read here; a later call loads into the same
        // view.
        ImageLoader.newBuilder(getContext()).load(item.getAvailableImage()).into(imageView);
    }

    public FeedItem getItem() {
        return item;
    }
}
