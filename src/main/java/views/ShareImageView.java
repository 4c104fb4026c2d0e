/*
 * Lays out a share picture without attaching it to a window. bind sets the title, measures and
 * lays the view out at a fixed pixel size, then starts loading the item's image into the ImageView
 * behind the title. When the loader emits, the view is laid out again at the same size and pushed
 * to readyEvents, where callers wait before drawing it. The title strip sits at the bottom over
 * the image and is hidden when the item has no title.
 */
package views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.ImageLoader;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import observers.ObserverAdapter;

/**
 * The picture shared with an item: the item's image with its title over it, laid out off screen
 * at a fixed size (the link-preview size for Facebook, a square otherwise). It reports itself on
 * getReadyEvents once the image has loaded, ready to be drawn into a bitmap.
 */
public class ShareImageView extends FrameLayout {

    /**
     * These are pixel sizes passed straight to measure as EXACTLY specs, so the picture has these
     * dimensions on any screen density.
     */
    private static final int FACEBOOK_WIDTH = 1200;
    private static final int FACEBOOK_HEIGHT = 630;
    private static final int SQUARE_SIZE = 1080;

    /**
     * A PublishSubject replays nothing, so a subscriber added after the image has loaded misses
     * that view's ready event.
     */
    private final PublishSubject<ShareImageView> readyEvents = PublishSubject.create();
    private final ImageView imageView;
    private final TextView titleView;

    public ShareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        // Text size and padding are raw pixels, which matches the fixed pixel size of the picture.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 56);
        titleView.setPadding(48, 48, 48, 48);
        // A translucent black strip behind the white text keeps the title readable over light
        // images.
        titleView.setBackgroundColor(0x99000000);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public Observable<ShareImageView> getReadyEvents() {
        return readyEvents;
    }

    public void bind(Section section, FeedItem item, boolean facebook) {
        titleView.setText(item.getTitle());
        titleView.setVisibility(item.getTitle() != null ? VISIBLE : GONE);
        final int width = facebook ? FACEBOOK_WIDTH : SQUARE_SIZE;
        final int height = facebook ? FACEBOOK_HEIGHT : SQUARE_SIZE;
        // The view is laid out before the load starts, so the ImageView already has its final size
        // while the image is being loaded.
        layoutAt(width, height);
        ImageLoader.newBuilder(getContext()).load(item.getAvailableImage()).intoObservable(imageView)
                .subscribe(new ObserverAdapter<View>() {
                    @Override
                    public void onNext(View view) {
                        // A second layout after the image arrives applies the new drawable before
                        // the view is reported as ready to draw.
                        layoutAt(width, height);
                        readyEvents.onNext(ShareImageView.this);
                    }
                });
    }

    private void layoutAt(int width, int height) {
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        layout(0, 0, width, height);
    }
}
