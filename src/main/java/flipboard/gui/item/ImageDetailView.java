/*
 * Both public constructors chain to the private one, which places an ImageViewTouch over the whole
 * frame. Each then starts loading an image into it, scaled to fit and centered. They differ only
 * in where the image comes from: a URL, or the item's available image.
 */
package flipboard.gui.item;

import android.content.Context;
import android.widget.FrameLayout;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.ImageLoader;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Shows one image full screen, zoomable and pannable: an item's image, or an image by URL.
 */
public class ImageDetailView extends FrameLayout {

    private final ImageViewTouch imageView;
    private final FeedItem item;

    public ImageDetailView(Context context, String imageUrl, FeedItem item) {
        this(context, item);
        ImageLoader.newBuilder(context).scaleFitCenter().load(imageUrl).into(imageView);
    }

    public ImageDetailView(Context context, Section section, FeedItem item) {
        this(context, item);
        // item must be non-null here because its image is read, while the URL constructor only
        // stores it.
        ImageLoader.newBuilder(context).scaleFitCenter().load(item.getAvailableImage()).into(imageView);
    }

    private ImageDetailView(Context context, FeedItem item) {
        super(context);
        this.item = item;
        imageView = new ImageViewTouch(context, null);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public FeedItem getItem() {
        return item;
    }

    /**
     * Forwards to the inner zoom view, which fills the frame.
     */
    public void setOnSingleTapListener(ImageViewTouch.OnImageViewTouchSingleTapListener listener) {
        imageView.setSingleTapListener(listener);
    }
}
