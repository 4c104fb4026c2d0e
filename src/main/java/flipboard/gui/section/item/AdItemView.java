/*
 * Shows one ad slot as a full-size tile. On each size change it picks an ad asset for the current
 * width and height, then draws it through the image loader into the media view or as a drawable in
 * an ImageView created on first use. Taps are matched against the asset's hot spots, scaled to the
 * screen, to open the ad's link or its video. bindAd must come before layout and bindItem, since
 * refreshContent and startVerification read adData. The elapsed timer's start and stop callbacks
 * open and close a viewability verification session and log visible time together with how often
 * this ad was reported seen.
 */
package flipboard.gui.section.item;

import androidx.core.content.res.ResourcesCompat;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ads.ViewabilityTracker;

import actions.ElapsedTimer;
import actions.VideoPostUsage;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.AdManager3;
import flipboard.service.AdManager3.AdSlot;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.resources.R;

import io.reactivex.rxjava3.disposables.Disposable;


import ads.AdImpressionTarget;

import observers.ObserverAdapter;

import androidx.palette.graphics.Palette;

public class AdItemView extends FrameLayout implements ItemView, AdImpressionTarget, ElapsedTimer.TimerListener {
    FLMediaView mediaView;
    private AdButtonGroup buttonGroup;
    private ImageView imageView;
    private boolean pressed;
    private FeedItem feedItem;
    private Section section;

    /**
     * Keys are hot-spot rectangles in this view's own coordinates for the size used at the last
     * refresh; null when no asset is selected or the asset has no hot spots.
     */
    private Map<RectF, Ad.HotSpot> hotSpots;
    private List<String> clickTrackingUrls;
    private Ad.VideoInfo videoInfo;

    private AdSlot adData; // the currently selected ad data
    /**
     * Set when refreshContent switches to a new asset, and overwritten by setVideoInfo.
     */
    private Ad ad;

    /**
     * Only held between onStarted and onStopped; onStopped disposes it and clears the field.
     */
    private Disposable subscription;
    private Ad.Asset asset;

    /**
     * Reset to zero in onStarted, incremented from the seen-ads stream, and read in onStopped.
     */
    private AtomicInteger viewCount = new AtomicInteger(0);

    /**
     * Passes this view as listener, so the timer's start and stop come back to onStarted and
     * onStopped.
     */
    private final ElapsedTimer visibilityTracker = new ElapsedTimer(this);
    private ViewabilityTracker verificationSession = null;

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        setWillNotDraw(false);
    }

    /**
     * Find the HotSpot that a MotionEvent occured in.
     */
    private Ad.HotSpot findHotSpot(MotionEvent event) {
        if (hotSpots != null) {
            // When rectangles overlap, the first entry the map yields wins, which need not be the
            // asset's list order.
            for (Map.Entry<RectF, Ad.HotSpot> e : hotSpots.entrySet()) {
                // getX and getY are relative to this view, the same space the keys were built in.
                if (e.getKey().contains(event.getX(), event.getY())) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public boolean onVisibilityChanged(boolean visibility) {
        visibilityTracker.setVisible(visibility);
        return visibility;
    }

    @Override
    public void onStopped(long visibleTime) {
        AdMetricValues metricValues = ad.getMetricValues();
        // A count of zero is sent as null rather than 0.
        if (metricValues != null && metricValues.getViewed() != null) {
            int c = viewCount.get();
            AdManager3.logAdLoadMetric(metricValues.getViewed(),
                                        visibleTime,
                                        null, c == 0 ? null : c,
                                        false);
        }
        if (verificationSession != null) {
            // The finished session is replaced at once by a fresh one from startVerification,
            // ready for the next onStarted; nothing is created if the ad has no verification
            // scripts.
            verificationSession.finishSession();
            startVerification();
        }

        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    /**
     * Populate the view with the contents of the currently-selected ad asset.
     * Does nothing until the view has been given a size.
     */
    void refreshContent() {
        int width = getWidth();
        int height = getHeight();

        if (width <= 0 || height <= 0) {
            return;
        }

        // selectAsset is rerun on every layout change, so a resize can switch to an asset of a
        // different size; the hot-spot map below is rebuilt on every refresh for the current
        // size.
        adData.selectAsset(width, height);
        // Compared by identity, so ad is only replaced when selectAsset actually picks a different
        // asset object.
        if (asset != adData.asset) {
            asset = adData.asset;
            ad = adData.ad;
        }
        hotSpots = null;
        if (asset != null) {
            // If the asset has no hot spots, no map is kept.
            if (asset.hot_spots != null) {
                // The same factor is applied to every hot spot so all rectangles match the scaled
                // image.
                float scaleFactor = asset.getScaleFactor(width, height);
                hotSpots = new androidx.collection.ArrayMap<>(asset.hot_spots.size());
                for (Ad.HotSpot hs : asset.hot_spots) {
                    hotSpots.put(asset.getHotspotScreenRectF(hs, scaleFactor, width, height), hs);
                }
            }
        }

        // A URL takes priority over a drawable; if both are null nothing new is shown.
        if (asset != null) {
            if (asset.url != null) {
                ImageLoader.with(getContext())
                        .load(asset.url)
                        .into(mediaView);
            } else if (asset.drawable != null) {
                // Created once; its scale type comes from the first drawable asset to reach here,
                // and later assets keep it whatever their allowLetterbox.
                if (imageView == null) {
                    // Create imageView, putting it behind the button group.
                    imageView = new ImageView(getContext());
                    if (asset.allowLetterbox) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    // addView puts the image last, on top, so the button group is raised above it
                    // again.
                    buttonGroup.bringToFront();
                }

                imageView.setImageDrawable(asset.drawable);

                // Extract a background color from drawable that we can fill remaining letterbox space with.
                Drawable d = asset.drawable;
                if (d instanceof BitmapDrawable) {
                    BitmapDrawable b = (BitmapDrawable) d;
                    int defaultColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.ad_background_default);
                    // Falls back to the default ad background color when Palette finds no dominant
                    // swatch.
                    int color = Palette.from(b.getBitmap()).generate().getDominantColor(defaultColor);
                    imageView.setBackgroundColor(color);
                }
            }
        }
    }

    public void bindAd(Section section, final AdSlot value) {
        // Only stores the slot; the asset and ad fields are filled in later by refreshContent.
        adData = value;
        clickTrackingUrls = value.ad.click_tracking_urls;
        final Ad.ButtonInfo buttonInfo = value.ad.getButtonInfo();
        if (buttonInfo != null) {
            // The ad-level tracking URLs are also the fallback for hot spots that have none of
            // their own.
            buttonGroup.bind(section, buttonInfo, clickTrackingUrls);
            buttonGroup.setVideoInfo(value.ad);
            buttonGroup.setVisibility(VISIBLE);
        } else {
            buttonGroup.setVisibility(GONE);
        }
    }

    @Override
    public void setClickListener(int index, OnClickListener clickListener) {
        // not used
    }

    public void startVerification() {

        // Reads adData, so bindAd must have run first.
        if (adData.ad.vendor_verification_scripts != null) {
            verificationSession = ViewabilityTracker.NativeAdSessionFactory.create(getView(), getContext(),
                    adData.ad.vendor_verification_scripts,
                    false);
        }
    }

    @Override
    public void onStarted() {
        if (verificationSession != null) {
            // Each time the timer starts, the session is started and an impression recorded.
            verificationSession.startSession();
            verificationSession.recordImpression();
        }

        // The count covers only the current visible span.
        viewCount.set(0);
        subscription = AdManager3.seenAds.events().subscribeWith(new ObserverAdapter<Ad>() {
            @Override
            public void onNext(Ad v) {
                // Identity comparison: only events carrying this exact Ad object count.
                if (v == ad) {
                    viewCount.incrementAndGet();
                }
            }
        });
    }

    @Override
    public boolean isOptionEnabled(int type) {
        return false;
    }

    @Override
    public void bindItem(Section parentSection, Section section, FeedItem feedItem1) {
        this.feedItem = feedItem1;
        this.section = section;
        // Opens a session now so it is ready when the timer first starts.
        startVerification();
        setTag(feedItem1);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        mediaView = (FLMediaView) findViewById(R.id.media_view);
        buttonGroup = (AdButtonGroup) findViewById(R.id.button_group);
        mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.horizontal_prestitial_shadow, null));

        // Activates the media view through runOnMain rather than directly here.
        FlipboardManager.getSharedInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                mediaView.setActive(true);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Posting defers the refresh until layout has finished, so getWidth and getHeight
            // already hold the new size.
            post(new Runnable() {

                @Override
                public void run() {
                    refreshContent();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Marks that the gesture started on this view; only then is the matching ACTION_UP
                // treated as a tap.
                pressed = true;
                break;

            case MotionEvent.ACTION_UP:
                if (pressed) {
                    // Taps are ignored while the shared manager reports a touch is active.
                    if (!FlipboardManager.getSharedInstance().isTouchActive()) {
                        Ad.HotSpot hotSpot = findHotSpot(event);
                        if (hotSpot != null) {
                            List<String> trackingUrls = hotSpot.click_tracking_urls;
                            if (trackingUrls == null) {
                                // Hot spots without their own tracking URLs use the ad's.
                                trackingUrls = clickTrackingUrls;
                            }
                            // The video path needs videoInfo from setVideoInfo. It logs
                            // tap-to-expand and starts the video only when a URL exists, but the
                            // tap counts as handled either way.
                            if (hotSpot.video_supported && videoInfo != null) {
                                AdMetricValues metricValues = ad.metric_values;
                                if (metricValues != null) {
                                    AdManager3.logAdMetricDefault(metricValues.getTap_to_expand(), ad, true, false);
                                }
                                if (videoInfo.url != null) {
                                    VideoPostUsage.startAdVideo(getContext(), videoInfo, section);
                                }
                                handled = true;
                            } else if (hotSpot.click_url != null) {
                                AdManager3.handleAdClick((FlipboardActivity) getContext(), section, ad, hotSpot.click_url);
                                AdManager3.logAdClick(hotSpot.click_value, trackingUrls, ad, false);
                                handled = true;
                            }
                        }
                    }
                    // Cleared whether or not a hot spot handled the tap, so the next tap needs a
                    // new ACTION_DOWN.
                    pressed = false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    pressed = false;
                }
                break;
        }

        // If we handled the click event, don't pass it on to the default handling.
        return handled || super.onTouchEvent(event);
    }

    public boolean isLoading() {
        return false;
    }

    public void setVideoInfo(Ad ad) {
        // Replaces the ad chosen by refreshContent as well, so the tap handler and onStopped use
        // this one.
        this.ad = ad;
        videoInfo = ad.video_info;
    }
}
