/*
 * Shows one feed item full screen. It picks a view for the item: a paged flipmag layout, an image,
 * a video, a web page, a metering road block, or a loading page that waits for the section to
 * update. Paged layouts are wrapped in a FlipView2 so the reader can flip between pages. onCreate
 * builds everything from intent extras and saved state. FlipEventBus events then update flipCount,
 * hasReachedLastPage and the AdManager3, and tryInsertAdPage places ready ads into pages recorded
 * in adsByPage. onResume and onPause add up timeSpentMs, onDestroy reports the visit through
 * logItemViewed, and finish returns pagesSinceLastAd to the caller.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import actions.CrashLogger;
import actions.HttpCache;
import actions.ImageSaver;
import actions.SocialActions;
import actions.TimeFormatter;
import actions.UserEngagement;
import actions.VideoPostUsage;

import app.common.ResultCallback;
import app.common.ViewUtils;
import res.R;
import app.usage.AdTracker;
import app.viewhistory.ViewHistoryHelper;

import flipboard.app.flipping.DetailView;
import flipboard.app.flipping.FlipEventBus;
import flipboard.app.flipping.FlipPage;
import flipboard.app.flipping.FlipView2;
import flipboard.app.flipping.ViewDetailView;
import flipboard.gui.FLWebView;
import flipboard.gui.FlipToast;
import flipboard.gui.PrerollConfigFactory;
import flipboard.gui.RoadBlock;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.item.ImageDetailView;
import flipboard.gui.item.RelatedItemsView;
import flipboard.gui.item.VideoDetailView;
import flipboard.gui.item.WebItemView;
import flipboard.gui.section.AttributionTextBuilder;
import flipboard.gui.section.LoadingSectionPage;
import flipboard.gui.section.SectionKey;
import flipboard.gui.section.SectionTracker;
import flipboard.gui.section.item.AdItemView;
import flipboard.gui.section.item.VideoAdItemView;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.json.JsonUtils;
import flipboard.service.AdManager3;
import flipboard.service.ConfigSettingsKt;
import flipboard.service.CoverItemUtils;
import flipboard.service.FeedSectionUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.BitmapUtil;
import flipboard.util.FlipLog;
import flipboard.util.FlipWebViewClient;
import flipboard.util.FlipboardNavigator;
import flipboard.util.MeteringHelper;
import flipboard.util.ViewTypeProvider;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.provider.IoSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import analytics.ScreenTracker;
import kotlin.jvm.functions.Function1;
import rx.ActivityTransformers;
import observers.ObserverAdapter;
import rx.Result;

/**
 * Relies on fields and helpers from SectionActivity2 such as section, currentItem, currentItemId,
 * swipeEnabled, launchedByFlipboard, flipboardManager, goBack and applyOrientation. Most state
 * here is set in onCreate and then changed by touch, flip and lifecycle callbacks.
 */
public class DetailActivity extends SectionActivity2 {
    private static final FlipLog LOG =
            FlipLog.getLogger("detail-tab");
    /**
     * True when content is set directly instead of inside a FlipView2. When true,
     * dispatchTouchEvent skips tablet pinch-to-close handling, and onBackPressed looks for the web
     * view in the stored detailView rather than the current flip page.
     */
    private boolean isSingleView;
    /**
     * The resolved item being shown, after cover items are resolved through CoverItemUtils. It is
     * null until the item is found in the section or rebuilt from saved JSON. The section listener
     * in createSectionView sets it again when a later update finds the item.
     */
    FeedItem currentItem2;
    /**
     * Largest number of pointers seen since the last ACTION_DOWN. A pinch closes the screen only
     * when this is exactly 2, so a gesture that added a third finger never closes it.
     */
    private int maxPointerCount;
    private DetailView detailView;
    /**
     * Foreground time added up over pause/resume cycles, in milliseconds. logItemViewed reports it
     * and then resets it to 0.
     */
    private long timeSpentMs;
    /**
     * SystemClock.elapsedRealtime value at the last resume or the last report. onPause adds the
     * time since this point to timeSpentMs.
     */
    private long resumeTimeMs;
    /**
     * True when metering is on and the item's content service matches the section's. Together with
     * showsRoadBlock, it makes onPause close the screen while a RoadBlock page is showing.
     */
    private boolean isMeteredItem;
    /**
     * True when the item is metered and either the service matches the section or, on phones, the
     * service is known. onCreate shows a RoadBlock instead of content when this holds and the
     * metering state is NONE.
     */
    private boolean showsRoadBlock;
    /**
     * Set from the extra_launched_by_sstream extra. It adds an origin-section button to the social
     * bar or toolbar.
     */
    private boolean launchedBySStream;
    private Section originSection;
    /**
     * Y position of the last ACTION_DOWN, kept for handleSwipeToExit.
     */
    private float touchStartY;
    /**
     * In pixels, from 14dp; the downward swipe distance needed on the first flipmag page.
     */
    private float minSwipeDistance;
    /**
     * In pixels, from 120dp; the upward swipe distance needed on the last flipmag page.
     */
    private float maxSwipeDistance;
    /**
     * Set by createDetailView when a FlipmagDetailView is chosen. It decides whether the view goes
     * into a flip view, which orientation rule applies, and whether swipe-to-exit is active.
     */
    private boolean isFlipmagLayout;
    /**
     * The web view in use, if any. Its client supplies load time for logItemViewed, it gets
     * pause/resume marks, and onDestroy blanks it.
     */
    private WebItemView webItemView;
    /**
     * Set only for the detail_image_url launch. setupSocialOrToolbar uses it to offer the
     * view-on-web menu entry that saves the image.
     */
    String imageUrl;
    /**
     * Distance between the two pointers when the pinch started. Zero means no pinch is in
     * progress, so no scaling is applied.
     */
    private double initialPinchDistance;
    /**
     * When true, finish replaces the exit animation with a fade-out. It is set for image views and
     * for the tablet pinch-to-close.
     */
    private boolean useFadeOutTransition;

    /**
     * Loading page shown while the section updates; its spinner is shown or hidden by the section
     * listener.
     */
    LoadingSectionPage sectionView;
    /**
     * True while the screen waits for a section update before it can find the item. It keeps
     * onCreate from exiting when no view could be built yet.
     */
    boolean isWaitingForSection;
    /**
     * Becomes true once any FLIPS_IDLE event lands on the last flipmag page. It stays true until
     * logItemViewed reports and resets it.
     */
    boolean hasReachedLastPage = false;
    /**
     * Starts at 1 for the page first shown. Each FLIP_WILL_COMPLETE event adds one, and
     * logItemViewed resets it to 1.
     */
    int flipCount = 1;
    /**
     * Navigation source from the flipboard_nav_from extra, passed to tracking and to related
     * views.
     */
    public String navFrom;
    /**
     * Usage filter from the flipboard_filter extra, attached to tracking events.
     */
    public UsageEvent.Filter filter;

    /**
     * The flip view for paged layouts; it stays null for single views. Many ad and tracking paths
     * check it for null first.
     */
    FlipView2 flipView2;
    /**
     * Created lazily by updateAdForPage, which runs on the IO scheduler. Creation and replacement
     * take adLock.
     */
    AdManager3 adManager;
    /**
     * Read from the opened_from_briefing extra. It turns on swipe-to-exit for flipmag pages and
     * edge-scroll exit for web views.
     */
    private boolean openedFromBriefing = false;
    /**
     * Guards creation and replacement of adManager between threads.
     */
    private final Object adLock = new Object();
    /**
     * Gives the ad manager the flip view's current size, or 0 by 0 before flipView2 exists.
     */
    private final AdManager3.SizeProvider adSizeProvider = new AdManager3.SizeProvider() {
        @Override
        public Point getSize() {
            Point p = new Point();
            if (flipView2 != null) {
                p.set(flipView2.getWidth(), flipView2.getHeight());
            }
            return p;
        }
    };

    /**
     * Maps page index to the ad that is on that page.
     */
    SparseArray<Ad> adsByPage = new SparseArray<>();

    /**
     * The number of pages since we last placed an ad.
     */
    int pagesSinceLastAd;

    /**
     * Position of this item in the carousel.
     */
    private int positionInCarousel = -1;
    /**
     * From extra_item_promoted; included in tracking events.
     */
    private boolean isPromotedItem = false;
    /**
     * Title for the origin-section button shown on sstream launches.
     */
    private String flipboardButtonTitle;

    /**
     * Set once a related-items page has been added. After that, tryInsertAdPage refuses media ads
     * at or past the flipmag view's current page count.
     */
    boolean hasRelatedItems;

    /**
     * Called by the ad manager when an ad is received. Ad insertion changes views, so
     * tryInsertAdPage is posted to the main thread.
     */
    private Function1<AdManager3.AdSlot, Object> adLoadedCallback = new Function1<AdManager3.AdSlot, Object>() {
        @Override
        public Object invoke(AdManager3.AdSlot adSlot) {
            AdManager3.log.debug("AD_RECEIVED callback with offset %s", adSlot.ad.min_pages_before_shown);
            FlipboardManager.getSharedInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    tryInsertAdPage();
                }
            });
            // Function1 needs a return value; the result is not used.
            return null;
        }
    };

    /**
     * Returns a one-element list holding currentItem2; that element is null when no item was
     * resolved.
     */
    public List<FeedItem> getFeedItems() {
        return Collections.singletonList(currentItem2);
    }

    /**
     * Reports an item_viewed event with time spent, flip count, page count, whether the last page
     * was reached, and reader-mode use. It then resets those counters so a later report starts
     * fresh. A null item is ignored.
     */
    private void logItemViewed(FeedItem item, View currentPageView) {
        if (item != null) {
            int pageCount = 0;
            if (currentPageView instanceof FlipmagDetailView) {
                pageCount = ((FlipmagDetailView) currentPageView).getPageCount();
            }
            // Web load time is subtracted so only reading time counts. Example: 30000 ms in the
            // foreground with a 2000 ms page load reports 28000 ms.
            long webPageLoadTime = webItemView != null && webItemView.getFlWebViewClient() != null ? webItemView.getFlWebViewClient().getTotalLoadTime() : 0;
            long timeSpentOnPage = timeSpentMs - webPageLoadTime;
            // Negative values, or values over 43200000 ms, are logged as an exception and sent as
            // 0 instead.
            if (timeSpentOnPage > 43200000 || timeSpentOnPage < 0) { // 12 hrs
                CrashLogger.logException(new IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"), "time_spent=" + timeSpentOnPage);
                timeSpentOnPage = 0;
            }

            boolean readerModeTapped = getToolbar() != null ? getToolbar().isReaderModeTapped() : false;
            AdTracker.trackItemViewed(item, section, hasReachedLastPage, flipCount, pageCount, timeSpentOnPage, navFrom, null, readerModeTapped, positionInCarousel, isPromotedItem, filter);
            hasReachedLastPage = false;
            flipCount = 1;
            timeSpentMs = 0;
            // Restarting the resume clock keeps a later onPause from adding time that was already
            // reported.
            resumeTimeMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Shows the reader-mode item on the toolbar inside the given view, when that view has one.
     */
    private static void resetToolbar(View webItemView) {
        if (webItemView.findViewById(R.id.toolbar) != null) {
            FLToolbar toolbar = webItemView.findViewById(R.id.toolbar);
            toolbar.showReaderModeItem();
        }
    }

    /**
     * Fetches related stories once the flipmag pages have loaded. If at least three usable stories
     * remain, it adds a RelatedItemsView page. It expects the flip view's current child to be a
     * FlipmagDetailView; onCreate calls it only for flipped layouts on phones.
     */
    private void loadRelatedItems() {
        FlipmagDetailView flipmagDetailView = (FlipmagDetailView) flipView2.getCurrentView().getChild();
        FlipboardManager.getSharedInstance().getFlapClient().getRelatedStories(currentItem2, flipmagDetailView.getPageLoadObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<FeedItem>() {
                    @Override
                    public void accept(FeedItem item) {
                        List<FeedItem> sourceItems = item.getItems();
                        List<FeedItem> relatedItems = new ArrayList<>();

                        FlipboardManager.getSharedInstance().getUser();
                        // The item picked by AttributionTextBuilder.selectItem goes first and uses
                        // one of the five slots.
                        FeedItem topItem = AttributionTextBuilder.selectItem(sourceItems, 20);
                        int maxItems = 5;
                        if (topItem != null) {
                            relatedItems.add(topItem);
                            maxItems = 4;
                        }
                        // Remaining slots take posts with a non-empty title that the section has
                        // not hidden, skipping the top item. Example: a top item plus four
                        // qualifying posts fills all five, and the loop stops at the next item.
                        for (FeedItem feedItem : sourceItems) {
                            if (maxItems > 0) {
                                if (feedItem != topItem && feedItem.isPost()) {
                                    if (!TextUtils.isEmpty(feedItem.getTitle()) && !section.isItemHidden(feedItem)) {
                                        relatedItems.add(feedItem);
                                        maxItems -= 1;
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                        // With fewer than three items, no page is added and hasRelatedItems stays
                        // false.
                        if (relatedItems.size() >= 3) {
                            RelatedItemsView relatedItemsView = RelatedItemsView.create(DetailActivity.this,
                                    item.getTitle(),
                                    relatedItems,
                                    section,
                                    currentItem2,
                                    navFrom);
                            flipView2.addPage(relatedItemsView, null);
                            View childView = flipView2.getCurrentView().getChild();
                            if (childView instanceof FlipmagDetailView) {
                                FlipmagDetailView detailView = (FlipmagDetailView) childView;
                                detailView.refresh();
                            }
                            // From here on, tryInsertAdPage keeps media ads from landing past the
                            // related-items page.
                            hasRelatedItems = true;
                        }
                    }
                })
                .compose(ActivityTransformers.<FeedItem>bind(this))
                .subscribe(new ObserverAdapter<>());

    }

    /**
     * Marks the item read in the given section only when the item may be read and is not read yet.
     * A null item is ignored.
     */
    private void markItemRead(View view, FeedItem item, Section sourceSection) {
        if (item != null) {
            if (item.getCanRead()) {
                if (!item.isRead()) {
                    FlipboardManager.getSharedInstance().markItemRead(sourceSection, item);
                    FlipboardManager.getSharedInstance().markItemRead(sourceSection, null);
                }
            }
        }
    }

    /** Runs a transition animation and exits the DetailActivity */
    private void exitWithAnimation(boolean isSwipingDown) {
        // finish runs first, and overridePendingTransition then sets this exit's animation. A
        // downward swipe slides the page out down; an upward one slides it out up.
        finish();
        if (isSwipingDown) {
            overridePendingTransition(R.anim.flipmag_fade_in, R.anim.flipmag_slide_out_down);
        } else {
            overridePendingTransition(R.anim.flipmag_fade_in, R.anim.flipmag_slide_out_up);
        }
    }

    /**
     * Returns the content child of the flip view's current page. Returns null when there is no
     * flip view or the current index is not below the page count.
     */
    private View getCurrentPageView() {
        View currentPageView = null;
        if (flipView2 != null && flipView2.getCurrentViewIndex() < flipView2.getNumberOfPages()) {
            currentPageView = flipView2.getViewAt(flipView2.getCurrentViewIndex()).getChild();
        }
        return currentPageView;
    }

    /**
     * Builds the page-load listener for a WebItemView. Every call here passes this activity, so
     * `activity` and `DetailActivity.this` are the same instance. An invalid page and a recorded
     * load time each submit a usage event and add a view-history entry, but only when an item is
     * set.
     */
    private FlipWebViewClient.PageLoadListener createWebViewListener(final DetailActivity activity) {
        return new FlipWebViewClient.PageLoadListener() {
            @Override
            public void onPageInvalid() {
                DetailActivity detailActivity = DetailActivity.this;
                if (detailActivity.currentItem2 != null) {
                    UsageEvent event = AdTracker.createEvent(detailActivity.currentItem2, detailActivity.section, detailActivity.navFrom, null, detailActivity.positionInCarousel, DetailActivity.this.isPromotedItem, null);
                    event.event_category = UsageEvent.EventCategory.general;
                    event.event_action = UsageEvent.EventAction.link_webenter;
                    event.submit();
                    ViewHistoryHelper.createAndInsertViewHistoryItem(DetailActivity.this.currentItem2);
                }
            }

            @Override
            public void onPageReady() {
                // When the page is ready, the social bar or toolbar is set up and the reader-mode
                // item is shown again.
                setupSocialOrToolbar(activity.webItemView, activity.currentItem2, activity);
                resetToolbar(activity.webItemView);
            }

            @Override
            public void onExternalPageStarted() {
                // On moving to an external page, the activity toolbar switches to the web menu for
                // this web view.
                FLToolbar toolbar = activity.findViewById(R.id.toolbar);
                toolbar.populateWebMenu(activity.webItemView, section, "detail");
            }

            @Override
            public void onLoadTimeRecorded(long totalLoadTime) {
                DetailActivity detailActivity = DetailActivity.this;
                if (detailActivity.currentItem2 != null) {
                    UsageEvent event = AdTracker.createEvent(detailActivity.currentItem2, detailActivity.section, detailActivity.navFrom, null, detailActivity.positionInCarousel, DetailActivity.this.isPromotedItem, null);
                    event.event_category = UsageEvent.EventCategory.general;
                    event.event_action = UsageEvent.EventAction.link_webview;
                    // The measured load duration is sent as time_spent on the link_webview event.
                    event.set(UsageEvent.CommonEventData.time_spent, totalLoadTime);
                    event.submit();
                    ViewHistoryHelper.createAndInsertViewHistoryItem(DetailActivity.this.currentItem2);
                }
            }
        };
    }

    /**
     * When opened from the briefing with a Flipmag layout, swiping down on the first page or up on
     * the last page closes the activity.
     */
    private void handleSwipeToExit(MotionEvent event) {
        // ACTION_DOWN records where the touch started. Every later event of that gesture is
        // compared with it, so the exit can fire during the move once the distance passes the
        // threshold. Example: on page 0, a finger that has moved more than 14dp down closes the
        // screen with the downward animation.
        if (openedFromBriefing && isFlipmagLayout && detailView instanceof FlipmagDetailView) {
            FlipmagDetailView flipmagDetailView = (FlipmagDetailView) detailView;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchStartY = event.getY();
            } else if (flipmagDetailView.getCurrentPage() == 0 &&
                    event.getY() - touchStartY > minSwipeDistance) {
                exitWithAnimation(true);
            } else if (flipmagDetailView.getCurrentPage() == flipmagDetailView.getPageCount() - 1 &&
                    touchStartY - event.getY() > maxSwipeDistance) {
                exitWithAnimation(false);
            }
        }
    }

    /**
     * Builds a view from intent extras, checked in this order: an image URL, raw HTML, then a URL
     * to open. The image case turns off swiping, closes on a single tap and fades out on exit.
     * onCreate calls this only when detail_image_url or detail_open_url is present.
     */
    private DetailView createImageOrWebView(Bundle extras) {
        View webView = null;
        if (extras.containsKey("detail_image_url")) {
            swipeEnabled = false;
            imageUrl = extras.getString("detail_image_url");
            ImageDetailView imageView = new ImageDetailView(DetailActivity.this, imageUrl, null);
            imageView.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    DetailActivity.this.finish();
                }
            });
            webView = imageView;
            useFadeOutTransition = true;
        } else if (extras.containsKey("flipmag_show_html")) {
            webView = webItemView = new WebItemView(this, createWebViewListener(this));
            webItemView.loadHtml(extras.getString("flipmag_show_html"));
        } else if (extras.containsKey("detail_open_url")) {
            webView = webItemView = new WebItemView(this, createWebViewListener(this));
            // use_wide_viewport defaults to true when the extra is missing.
            webItemView.loadUrl(extras.getString("detail_open_url"), extras.getBoolean("use_wide_viewport", true));
        }

        if (webView != null) {
            // If the layout has a click target, clicking it dismisses the screen through
            // onDismissRequested.
            View detailViewClickView = webView.findViewById(R.id.detail_view_click_target);
            if (detailViewClickView != null) {
                detailViewClickView.setOnClickListener(view -> DetailActivity.this.onDetailViewClick(view));
            }
        }
        return new ViewDetailView(webView);
    }

    /**
     * Uses the social bar when the view's layout has one and the item has an id; otherwise it sets
     * up the toolbar, if there is one. If the section already holds an album with the same id, the
     * bar binds that album instead of the given item.
     */
    public static void setupSocialOrToolbar(View webItemView, FeedItem item, DetailActivity activity) {
        if (item != null && item.getId() != null && webItemView.findViewById(R.id.detail_view_social_bar) != null) {
            SocialBarTablet socialBarTablet = webItemView.findViewById(R.id.detail_view_social_bar);
            socialBarTablet.setVisibility(View.VISIBLE);
            FeedItem existingItem = activity.section.getItemById(item.getId());
            item = existingItem != null && existingItem.isAlbum() ? existingItem : item;
            boolean cameFromBriefing = activity.getIntent().getBooleanExtra("opened_from_briefing", false);
            // The last argument is true only when the screen was opened neither from the briefing
            // nor with openedFromSeneca.
            socialBarTablet.bind(item, activity.section, !cameFromBriefing && !activity.openedFromSeneca);
            if (activity.launchedBySStream && activity.originSection != null) {
                socialBarTablet.bindSection(activity.originSection, activity.navFrom, activity.flipboardButtonTitle);
            }
        }
        else if (webItemView.findViewById(R.id.toolbar) != null) {
            FLToolbar toolbar = webItemView.findViewById(R.id.toolbar);
            Menu menu = toolbar.getMenu();
            // Checks the inherited currentItem, not the item argument. Screens without an item but
            // with an image URL get a single view-on-web entry instead.
            if (activity.currentItem != null) {
                setupToolbarMenu(toolbar, activity);
            }
            else if (activity.imageUrl != null) {
                menu.add(Menu.NONE, FLToolbar.viewOnWebItemId, Menu.NONE, R.string.view_on_web);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Choosing the entry wraps the image URL in a synthetic item and passes it
                        // to ImageSaver.saveImage.
                        if (menuItem.getItemId() == FLToolbar.viewOnWebItemId) {
                            FeedItem feedItem
                                    = new FeedItem("synthetic-client-unknown-item-type");
                            Image image = new Image(activity.imageUrl, null);
                            feedItem.setImage(image);
                            feedItem.setSourceURL(activity.imageUrl);
                            ImageSaver.saveImage(activity, feedItem, activity.section);
                            return true;
                        }
                        return false;
                    }
                });

            }
            // The navigation source goes to the toolbar only for openedFromSeneca launches;
            // otherwise it is null.
            String navSource = activity.openedFromSeneca ? activity.navFrom : null;
            toolbar.setNavigationConfig(true, !activity.launchedByFlipboard, navSource);
            // The origin-section button is added only for sstream launches that have an origin
            // section.
            if (activity.launchedBySStream && activity.originSection != null) {
                toolbar.addSectionButton(activity.originSection, activity.navFrom, activity.flipboardButtonTitle);
            }
        }
    }

    /**
     * Chooses the view for an item in this order: flipmag, image, video, AMP, then a web view for
     * anything else. Flipmag needs a source magazine URL and a metering state other than NONE.
     * Returns null for a null item. It also sets isFlipmagLayout, swipeEnabled,
     * useFadeOutTransition and webItemView, which callers read afterwards.
     */
    DetailView createDetailView(FeedItem currentItem) {
        if (currentItem == null) {
            return null;
        }
        DetailView detailView;

        MeteringHelper.MeteringState meteringState = MeteringHelper.getMeteringState(this, currentItem);
        if (currentItem.getSourceMagazineURL() != null && meteringState != MeteringHelper.MeteringState.NONE) {
            String partnerId = section != null ? section.getPartnerId() : null;
            detailView = new FlipmagDetailView(DetailActivity.this, currentItem, partnerId);
            isFlipmagLayout = true;
        }
        else if (currentItem.isImage()) {
            // Swiping is turned off for images, and a single tap closes the screen.
            swipeEnabled = false;
            ImageDetailView imageView = new ImageDetailView(DetailActivity.this,
                    section, currentItem);
            imageView.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    DetailActivity.this.finish();
                }
            });
            detailView = new ViewDetailView(imageView);
            useFadeOutTransition = true;
        }
        else if (currentItem.isVideo()) {
            VideoDetailView videoDetailView = (VideoDetailView) View.inflate(this, R.layout.video_detail_view, null);
            videoDetailView.setItem(currentItem);
            View videoClickView = videoDetailView.findViewById(R.id.video_click_target);
            DetailActivity that = this;
            // Tapping the video target goes to openMediaItem, which opens the video player.
            videoClickView.setOnClickListener(view -> that.onVideoClick(currentItem, view));
            detailView = new ViewDetailView(videoDetailView);
        }

        else if (currentItem.isAMP()) {
            webItemView = new WebItemView(this, currentItem, createWebViewListener(this));
            detailView = new ViewDetailView(webItemView);
        }
        else {
            webItemView = new WebItemView(this, currentItem, createWebViewListener(this));
            detailView = new ViewDetailView(webItemView);
        }
        // When opened from the briefing, repeatedly scrolling at the edge of the web view closes the activity.
        if (openedFromBriefing && webItemView != null) {
            webItemView.getWebView().scrollListener = new FLWebView.WebScrollListener() {
                // Counts scroll callbacks in a row that report the edge; any callback away from
                // the edge resets the count.
                private int stuckCount = 0;
                @Override
                public void onScrollChanged(int l, int t, boolean isScrollingDown, boolean isAtBottom) {
                    if (isAtBottom) {
                        stuckCount += 1;
                        if (stuckCount >= 5) {
                            // The fifth edge callback in a row closes the screen. A vertical
                            // scroll of 0 (the top) picks the downward slide; anything else picks
                            // the upward slide.
                            exitWithAnimation(t == 0);
                        }
                    }
                    else {
                        stuckCount = 0;
                    }
                }
            };
        }

        // If the chosen view has a click target, clicking it dismisses the screen.
        View detailViewClickView = detailView.getView().findViewById(R.id.detail_view_click_target);
        if (detailViewClickView != null) {
            DetailActivity that = this;
            detailViewClickView.setOnClickListener(view -> that.onFlipmagClick(view));
        }

        return detailView;
    }

    /**
     * Registers a section listener, starts a section update and returns a loading page with its
     * spinner on. When the update ends, the item is looked up again. If found, it is shown; an
     * album instead opens its own detail and this screen finishes. If not found, the listener
     * retries while the section has items and is not ephemeral; otherwise it hides the spinner.
     */
    private DetailView createSectionView() {
        section.addListener(new ResultCallback<Section, Section.SectionMessage, Object>() {
            // Counts END_UPDATE messages this listener has handled; retries stop once it reaches
            // 40.
            int endUpdateCount;

            @Override
            public void onResult(Section result, Section.SectionMessage message, Object value) {
                switch (message) {
                    case IN_PROGRESS:
                        flipboardManager.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // The message value carries the in-progress flag; only Boolean
                                // true shows the spinner.
                                boolean inProgress = Boolean.TRUE.equals(value);
                                if (sectionView != null && inProgress) {
                                    sectionView.showLoading();
                                }
                            }
                        });
                        break;
                    case END_UPDATE:
                        endUpdateCount++;
                        // The listener removes itself on each END_UPDATE and is added back only on
                        // a retry, so at most one registration is live.
                        section.removeListener(this);
                        isWaitingForSection = false;
                        if (section.hasItems()) {
                            currentItem = section.findItem(currentItemId);
                            currentItem = CoverItemUtils.resolveCoverItem(currentItem);
                            if (currentItem != null) {
                                currentItem2 = currentItem;
                                if (!isFinishing()) {
                                    flipboardManager.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            // isFinishing is checked again inside the runnable,
                                            // because the activity can start finishing after the
                                            // runnable is posted.
                                            if (!isFinishing()) {
                                                if (currentItem.isAlbum()) {
                                                    SocialActions.openItemDetail(currentItem,
                                                            DetailActivity.this,
                                                            navFrom);
                                                    DetailActivity.this.finish();
                                                } else {
                                                    DetailView detailView = createDetailView(currentItem);
                                                    applyOrientation();
                                                    showDetailView(detailView);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            LOG.warn("Section has no items in detailview");
                        }

                        if (currentItem == null) {
                            // Retry example: after the 40th END_UPDATE without the item,
                            // endUpdateCount is 40, so the listener stops retrying and hides the
                            // spinner.
                            if (section.hasItems() && endUpdateCount < 40 && !section.isEphemeralSet()) {
                                // re-add the listener
                                isWaitingForSection = true;
                                section.addListener(this);
                                // Each retry waits 50 ms before asking FeedSectionUpdater to
                                // refresh the section again.
                                flipboardManager.postDelayed(50, new Runnable() {
                                    @Override
                                    public void run() {
                                        FeedSectionUpdater.refresh(section, false);
                                    }
                                });
                            } else {
                                LOG.warn("DetailView is null after section load, showing no-content view instead");
                                if (!isFinishing()) {
                                    flipboardManager.runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (sectionView != null) {
                                                sectionView.hideLoading();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        FeedSectionUpdater.updateSection(section, false, false);

        // The loading page is created after the update starts and shows its spinner at once. The
        // listener hides the spinner if no item turns up.
        sectionView = new LoadingSectionPage(this, section, null, navFrom, false);
        sectionView.showLoading();
        return new ViewDetailView(sectionView);
    }

    /**
     * Both click handlers lead to onDismissRequested, which calls goBack.
     */
    private void onDetailViewClick(View dv) {
        onDismissRequested();
    }

    private void onVideoClick(FeedItem item, View view) {
        openMediaItem(item);
    }

    private void onFlipmagClick(View dv) {
        onDismissRequested();
    }

    /**
     * Fills the toolbar's section menu for the inherited currentItem and tints the icons; it
     * always returns true. Reply permission comes from the item's primary item, and the last flag
     * is false for briefing or openedFromSeneca launches.
     */
    private static boolean setupToolbarMenu(FLToolbar toolbar, DetailActivity activity) {
        if (activity.currentItem != null) {
            FeedItem primaryItem = activity.currentItem.getPrimaryItem();
            boolean cameFromBriefing = activity.getIntent().getBooleanExtra("opened_from_briefing", false);
            toolbar.populateSectionMenu(activity.section, activity.currentItem, true, primaryItem.getCanReply(), activity.currentItem, "detail", !cameFromBriefing && !activity.openedFromSeneca);
        }
        toolbar.tintMenuIcons();
        return true;
    }

    private void onDismissRequested() {
        goBack();
    }

    /**
     * Does nothing while a touch is active or being dragged. Images open a new detail screen for
     * the item, videos open the video player, and other item types are ignored.
     */
    private void openMediaItem(FeedItem item) {
        if (!FlipboardManager.getSharedInstance().isTouchActive() && !FlipboardManager.getSharedInstance().isTouchDragging()) {
            if (item.isImage()) {
                startActivity(FlipboardNavigator.buildDetailIntent(DetailActivity.this, item.getId(), section.getRemoteId(), true, "detail"));
            }
            else if (item.isVideo()) {
                VideoPostUsage.openVideo(DetailActivity.this, section.getRemoteId(), null, null, item, item.getVideoUrl(), "detail", false, false, null, null);
            }
        }
    }

    /**
     * Shows a view built after a delayed section load. A flipmag view gets a FlipView2 with
     * refresh turned off, a four-texture budget and flips that add to flipCount. Any other view
     * becomes the content directly.
     */
    void showDetailView(DetailView detailView) {

        boolean isFlipmagDetailView = detailView instanceof FlipmagDetailView;
        if (isFlipmagDetailView) {
            flipView2 = new FlipView2(this, PrerollConfigFactory.INSTANCE.createPrerollConfig()) {
                @Override
                protected int getCancelDistance() {
                    return cancelDistance;
                }

                @Override
                protected boolean isRefreshAllowed() {
                    return false;
                }

                @Override
                protected void onFlipEnd() {
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }
            };
            FlipEventBus.getInstance().filter(new Predicate<FlipEventBus.FlipEvent>() {
                @Override
                public boolean test(FlipEventBus.FlipEvent flipEvent) {
                    // Only this flip view's FLIP_WILL_COMPLETE events count as flips.
                    return flipEvent.flipView == flipView2 &&
                            flipEvent.state == FlipEventBus.FlipState.FLIP_WILL_COMPLETE;
                }
            })
                    .compose(ActivityTransformers.<FlipEventBus.FlipEvent>bind(this))
                    .doOnNext(new Consumer<FlipEventBus.FlipEvent>() {
                        @Override
                        public void accept(FlipEventBus.FlipEvent flipEvent) {
                            flipCount++;
                        }
                    })
                    .subscribe(new ObserverAdapter<FlipEventBus.FlipEvent>() {
                        @Override
                        public void onError(Throwable e) {
                        }
                    });
            flipView2.setShouldHaveFlipToRefresh(false);
            flipView2.setFirstPage(detailView.getView(), null);
            setFlipView(flipView2);
            setContentView(flipView2);
        }
        else {
            setContentView(detailView.getView());
        }
    }

    /**
     * Updates the ad manager for the current page. Does nothing if there is no current item or
     * flip view.
     *
     * @param index      the current index
     * @param clearCache true to replace an existing ad manager with a new one; false if just
     *                   updating the values of the ad manager.
     */
    void updateAdForPage(int index, boolean clearCache) {
        // Every call site in this class runs it on the IO scheduler: from onCreate, from onResume
        // and from flip events.
        FeedItem item = currentItem2;
        if (item == null || flipView2 == null) {
            return;
        }

        boolean initializeAd = false;
        // With an existing manager, clearCache cancels its pending ad and builds a fresh one;
        // without clearCache the manager is kept. With no manager, one is created under adLock,
        // and a second null check means two threads racing here create only one.
        if (adManager != null) {
            if (clearCache) {
                synchronized (adLock) {
                    adManager.cancelPendingAd();
                    adManager = AdManager3.createForItem(section.getRemoteId(), item, adSizeProvider, this.adLoadedCallback);
                    initializeAd = true;
                }
            }
        } else {
            // No ad manager yet, create one.
            synchronized (adLock) {
                if (adManager == null) {
                    adManager = AdManager3.createForItem(section.getRemoteId(), item, adSizeProvider, this.adLoadedCallback);
                    initializeAd = true;
                }
            }
        }

        // A new manager starts from the given index and the spacing count in pagesSinceLastAd,
        // which may have come from the previous item through the pages_since_last_ad extra.
        if (initializeAd) {
            adManager.reinit(index, pagesSinceLastAd, 0, CoverItemUtils.getCoverItems(item), null);
        }

        // Tell the ad manager which page is showing
        View childView = flipView2.getCurrentView().getChild();
        if (childView instanceof FlipmagDetailView) {
            // The index argument is replaced by the flipmag view's own current page. Any ad
            // already placed on that page is passed along, and pagesSinceLastAd is refreshed so
            // finish can return it.
            index = ((FlipmagDetailView) childView).getCurrentPage();
            Ad page = adsByPage.get(index);
            adManager.onPageLanded(index, page, 0, this, CoverItemUtils.getCoverItems(item), null, null);
            pagesSinceLastAd = adManager.getPagesShownSinceLastAd();
        }
    }

    /**
     * Places the next ready ad into the current flipmag view; it is called on the main thread. A
     * slot with a media asset is downloaded and then inserted as an AdItemView. A slot without an
     * asset is inserted directly, but only for an MRAID full-bleed item with a prepared view. With
     * no slot, a pending video unseenAd becomes a VideoAdItemView. Each placed ad is recorded in
     * adsByPage.
     */
    void tryInsertAdPage() {
        BitmapUtil.trace("tryInsertAdPage");
        // Nothing is inserted while a flip is running; the next FLIPS_IDLE event calls this again.
        if (flipView2.getRunningFlips() != 0) {
            return;
        }
        View childView = flipView2.getCurrentView().getChild();
        if (childView instanceof FlipmagDetailView == false) {
            return; // ads are only inserted into FlipmagDetailViews
        }
        final FlipmagDetailView fmdv = (FlipmagDetailView) childView;
        int currentPageIndex = fmdv.getCurrentPage();
        final AdManager3.AdSlot slot = adManager.getNextAd(currentPageIndex,
                CoverItemUtils.getCoverItems(currentItem2), null);
        if (slot != null) {
            final int pageIndex = slot.ad.getPage();

            if (slot.asset != null) {
                // Ad with a media asset: download it, then insert the ad page.

                int currentNumPages = fmdv.getPageCount();
                // Once a related-items page exists, a media ad at or past the current page count
                // is skipped.
                if (this.hasRelatedItems && pageIndex >= currentNumPages) {
                    // Don't insert a page past the related items page.
                    return;
                }

                // Starts as an empty Observable, so an asset without a URL completes at once and
                // is inserted without a download.
                Observable<Result<Pair<byte[], String>>> downloadMediaObservable = Observable.empty();
                if (slot.asset.url != null) {
                    downloadMediaObservable =
                            HttpCache.fetchBytes(slot.asset.url).observeOn(AndroidSchedulers.mainThread())
                                    .compose(ActivityTransformers.bind(DetailActivity.this))
                                    .doOnNext(new Consumer<Result<Pair<byte[], String>>>() {
                                        @Override
                                        public void accept(Result<Pair<byte[], String>> m) {
                                            // A missing body becomes an error, which discards the
                                            // ad for that page instead of inserting it.
                                            if (m.getValue() == null) {
                                                throw new RuntimeException("unsuccessful download of ad");
                                            }
                                        }
                                    });
                }
                downloadMediaObservable.subscribe(new ObserverAdapter<Result<Pair<byte[], String>>>() {
                    @Override
                    public void onError(Throwable e) {
                        AdManager3.log.errorException(e);
                        adManager.discardUnplacedAd(pageIndex, true, null);
                    }

                    @Override
                    public void onComplete() {
                        // The page goes in from onComplete, after any download has delivered its
                        // bytes.
                        adsByPage.put(pageIndex, slot.ad);
                        // Create and bind the ad item view and then insert the page.
                        AdItemView adItemView = (AdItemView) View.inflate(DetailActivity.this, R.layout.ad_item_view, null);
                        adItemView.bindAd(section, slot);
                        adItemView.setVideoInfo(slot.ad);
                        adItemView.bindItem(null, section, currentItem2);

                        fmdv.insertPage(pageIndex, adItemView);
                    }
                });

            } else {
                // Ad view already created but not placed: place it.
                FeedItem adItem = slot.ad.item;
                if (adItem != null && slot.adView != null && adItem.isMraidFullBleed()) {
                    adsByPage.put(pageIndex, slot.ad);
                    fmdv.insertPage(pageIndex, slot.adView);
                }
            }
        } else if (adManager.unseenAd != null) {
            // Without a slot, a pending ad goes min_pages_before_shown pages after the
            // highest-indexed placed ad (page 0 when none), but never before the next page. It is
            // placed only if that page is exactly the next one and exists. Example: last ad on
            // page 2, minimum 3, current page 4 gives max(5, 5) = 5, placed if the view has more
            // than 5 pages.
            int youngestAdPageIndex = 0;
            if (adsByPage.size() > 0) {
                youngestAdPageIndex = adsByPage.keyAt(adsByPage.size() - 1);
            }
            int currentPage = fmdv.getCurrentPage();
            int nextAdPage = youngestAdPageIndex + adManager.unseenAd.min_pages_before_shown; // (N) pages after youngest Ad.
            nextAdPage = Math.max(nextAdPage, currentPage + 1); // but not before next page!
            if (nextAdPage < fmdv.getPageCount() && nextAdPage <= (currentPage + 1)) { // don't insert ads beyond the next page
                if (adManager.unseenAd.item != null) {
                    if (adManager.unseenAd.item.isVideoAd()) {
                        adsByPage.put(nextAdPage, adManager.unseenAd);
                        VideoAdItemView adItemView = (VideoAdItemView) LayoutInflater.from(this).inflate(R.layout.video_ad_item_view, fmdv, false);
                        adItemView.bind(null, section, adManager.unseenAd.item);
                        fmdv.insertPage(nextAdPage, adItemView);
                        // Clearing unseenAd keeps the same ad from being inserted again.
                        adManager.unseenAd = null;
                    }
                }
            }
        }
    }

    @Override
    protected void applyOrientation() {
        if (isFlipmagLayout) {
            if (Build.MANUFACTURER.toLowerCase().contains("amazon") && Build.MODEL.toLowerCase().equals("kftt")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                super.applyOrientation();
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (FlipboardManager.getSharedInstance().isTabletMode() && !isSingleView) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                maxPointerCount = ev.getPointerCount();
            } else {
                maxPointerCount = Math.max(ev.getPointerCount(), maxPointerCount);
            }
            final int action = ev.getAction();
            if (ev.getPointerCount() == 2) {
                // calculate the current distance between both pointers
                float currentPinchDeltaX = Math.abs(ev.getX(0) - ev.getX(1));
                float currentPinchDeltaY = Math.abs(ev.getY(0) - ev.getY(1));
                // Straight-line distance between the two pointers.
                double pinchDistance = Math.sqrt(Math.pow(currentPinchDeltaX, 2) + Math.pow(currentPinchDeltaY, 2));
                ViewGroup root = (ViewGroup) getRootView();
                if (root == null || root.getChildCount() == 0) {
                    // Without a root view holding content, the event is not handled here.
                    return false;
                }
                View content = root.getChildAt(0);
                if (initialPinchDistance > 0) {
                    // Scale the content down, never up.
                    float pinchScale = Math.min(1f, (float) (pinchDistance / initialPinchDistance));
                    content.setScaleX(pinchScale);
                    content.setScaleY(pinchScale);
                }

                // Remember the starting distance when the second pointer goes down
                if (action == MotionEvent.ACTION_DOWN || action == (MotionEvent.ACTION_POINTER_DOWN | 0x0100)) {
                    initialPinchDistance = pinchDistance;
                }
                // Pointer up
                if (action == MotionEvent.ACTION_UP || (action & 6) == 6) {
                    // Release example: a start of 400 px allows up to 440 px. Ending at 420 px
                    // closes the screen; ending at 460 px resets the pinch instead.
                    if (initialPinchDistance > 0 && pinchDistance <= initialPinchDistance * 1.1 && maxPointerCount == 2) {
                        //pinch
                        if (launchedByFlipboard) {
                            useFadeOutTransition = true;
                            finish();
                        } else {
                            goBack();
                        }
                        return true;
                    }

                    initialPinchDistance = 0;
                }
            }
        } else {
            if (webItemView != null) {
                // Swiping stays on unless the web view has a sideways scroll and at most one
                // pointer is down.
                swipeEnabled = !(webItemView.getWebView() != null && webItemView.getWebView().getScrollX() != 0 && ev.getPointerCount() <= 1);
            }
        }

        handleSwipeToExit(ev);
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException iae) {
            LOG.errorException(iae);
            return false;
        }
    }

    @Override
    public void finish() {
        Intent result = new Intent();
        if (section != null) {
            long elapsedTime = activeTimeMs;
            if (resumeTime > 0) {
                elapsedTime += System.currentTimeMillis() - resumeTime;
            }
            SectionTracker.listeners.post(new SectionKey(section.getRemoteId(), elapsedTime));
        }
        result.putExtra("pages_since_last_ad", pagesSinceLastAd);
        setResult(3, result);
        super.finish();
        if (useFadeOutTransition) {
            overridePendingTransition(0, R.anim.fade_out);
        }
    }

    @Override
    protected String getNavigationSource() {
        // Uses the current item's article URL when there is one; otherwise the inherited source.
        if (currentItem2 != null && currentItem2.getArticle() != null && currentItem2.getArticle().url != null) {
            return currentItem2.getArticle().url;
        }
        return super.getNavigationSource();
    }

    @Override
    public void onBackPressed() {
        if (isSingleView && detailView != null && detailView.getView() instanceof WebItemView) {
            WebItemView webItemView = (WebItemView) detailView.getView();
            boolean consumed = webItemView.consumeBackPress();
            if (consumed) {
                return;
            }
        } else {
            View currentView = getCurrentPageView();
            if (currentView instanceof WebItemView) {
                WebItemView webItemView = (WebItemView) currentView;
                boolean consumed = webItemView.consumeBackPress();
                if (consumed) {
                    return;
                }
            }
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            Fragment fragment = getSupportFragmentManager().findFragmentById(backStackEntry.getId());
            if (fragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();

                // The fragment is removed and its back-stack entry popped, and back handling stops
                // there.
                fragmentManager.beginTransaction()
                        .remove(fragment)
                        .commit();

                fragmentManager.popBackStack();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fullscreen flags are applied again after each configuration change.
        applyFullscreenFlag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        if (savedInstanceState != null) {
            long timestamp = savedInstanceState.getLong("state_saved_timestamp");
            if (timestamp > 0) {
                // State saved longer ago than the configured maximum age is not restored, and the
                // screen closes. Both times are in TimeFormatter.nowSeconds units, matching what
                // onSaveInstanceState writes.
                if (timestamp + ConfigSettingsKt.getConfigSetting().getItemStateRestoreMaximumAgeInterval() < TimeFormatter.nowSeconds()) {
                    LOG.debug("exiting, past max restore time");
                    finish();
                    return;
                }
            }
        }

        Bundle extras = getIntent().getExtras();
        // Exits when there is no section and the extras hold at most one entry.
        if (section == null && (extras == null || extras.size() <= 1)) {
            LOG.debug("exiting, no section present");
            finish();
            return;
        }

        // Only offline with mobile data reported as disabled shows a toast and closes; being
        // offline alone continues.
        if (!FlipboardManager.getSharedInstance().getNetworkMonitor().isAvailable()) {
            String accessState = FlipboardManager.getSharedInstance().getNetworkMonitor().getMobileDataSetting();
            if (accessState != null && accessState.equals("disabled")) {
                FlipToast.show(this, getResources().getString(R.string.network_disabled));
                finish();
                return;
            }
        }

        setBottomSheetEnabled(true);

        openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", openedFromBriefing);
        minSwipeDistance = ViewUtils.dpToPx(this, 14f);
        maxSwipeDistance = ViewUtils.dpToPx(this, 120f);
        // Ad spacing carried over from the previous detail screen; 0 when the extra is missing.
        pagesSinceLastAd = extras.getInt("pages_since_last_ad");
        isPromotedItem = extras.getBoolean("extra_item_promoted");
        positionInCarousel = extras.getInt("position_in_round_up_item_carousel", -1);
        boolean isLaunchedFromWidget = extras.getBoolean("extra_opened_from_widget", false);
        // A widget launch is never treated as launched by Flipboard.
        launchedByFlipboard &= !isLaunchedFromWidget;
        if (currentItem != null) {
            // Uses the inherited currentItem, before currentItem2 is resolved below. Because &&
            // binds tighter than ||, the phone check pairs only with the known-service check.
            boolean isCurrentServiceUserSubscribed = currentItem.getContentService() != null
                    && currentItem.getContentService().equals(section.getContentService());
            isMeteredItem = currentItem.getMeteringEnabled() && isCurrentServiceUserSubscribed;
            showsRoadBlock = currentItem.getMeteringEnabled() &&
                    (isCurrentServiceUserSubscribed
                            || FlipboardManager.getSharedInstance().isPhone()
                            && FlipboardManager.getSharedInstance().isKnownService(currentItem.getContentService()));
        }

        String currentItemId;
        // A saved item id wins over the launch extra, so a recreated screen shows the item it was
        // on.
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_current_item")) {
            currentItemId = savedInstanceState.getString("extra_current_item");
        } else {
            currentItemId = extras.getString("extra_current_item");
        }

        if (section != null) {
            currentItem2 = section.findItem(currentItemId);
            currentItem2 = CoverItemUtils.resolveCoverItem(currentItem2);
            // If the section no longer holds the item, it is rebuilt from the saved JSON and added
            // back to the section.
            if (currentItem2 == null && savedInstanceState != null) {
                // maybe the item is in the saved instance state
                String itemJson = savedInstanceState.getString("state_item_json");
                if (itemJson != null) {
                    currentItem2 = JsonUtils.fromJson(itemJson, FeedItem.class);
                    if (section != null && currentItem2 != null) {
                        section.addAdItems(Collections.singletonList(currentItem2));
                    }
                }
            }
            // Launches from outside the app make sure the section's items are loaded. Widget
            // launches also record the intent source.
            if (!launchedByFlipboard) {
                if (isLaunchedFromWidget) {
                    AdTracker.trackIntentSource(getIntent(), section.getRemoteId(), currentItemId, currentItem2);
                }
                section.ensureItemsLoaded();
            }
        }

        navFrom = extras.getString("flipboard_nav_from");
        filter = (UsageEvent.Filter) extras.getSerializable("flipboard_filter");
        FeedItem detailItem = currentItem2;
        // With no resolved item, a placeholder carrying the id is used for read-marking and
        // tracking. It also carries the referring ad when that ad id is positive.
        if (detailItem == null) {
            detailItem = new FeedItem("synthetic-client-unknown-item-type");
            detailItem.setId(currentItemId);

            int referringAdId = extras.getInt("extra_referring_ad_id");
            if (referringAdId > 0) {
                Ad ad = new Ad();
                ad.ad_id = referringAdId;
                ad.ad_type = extras.getString("extra_referring_ad_type");
                detailItem.setAdHolder(new AdManager3.AdSlot(ad));
            }
        }
        markItemRead(null, detailItem, section);
        // The reader-item flag sent with the open event is whether the layout is a tablet layout.
        boolean showReaderItem = ViewUtils.isTabletLayout(this);
        AdTracker.trackDetailOpen(detailItem, section, navFrom, null, showReaderItem, positionInCarousel, isPromotedItem, filter);
        ViewHistoryHelper.createAndInsertViewHistoryItem(detailItem);

        DetailView detailView = null;
        MeteringHelper.MeteringState meteringState = MeteringHelper.getMeteringState(this, currentItem);
        // A road block replaces the content when showsRoadBlock holds and MeteringHelper reports
        // NONE. Its subscribe and sign-in buttons go through openServiceLogin.
        if (showsRoadBlock && meteringState == MeteringHelper.MeteringState.NONE) {
            RoadBlock roadBlock = (RoadBlock) View.inflate(this, R.layout.road_block, null);
            final String contentService = currentItem.getContentService();
            roadBlock.setService(contentService);
            roadBlock.setLogoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onServiceLogoClicked(contentService);
                }
            });
            roadBlock.setSubscribeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openServiceLogin(roadBlock, contentService, true);
                }
            });
            roadBlock.setSignInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openServiceLogin(roadBlock, contentService, false);
                }
            });
            detailView = new ViewDetailView(roadBlock);
            // The road block is shown directly, so no flip view or ad setup follows.
            isSingleView = true;
        } else {
            // section_fetch_new makes the screen wait for a section update, which matters only
            // when there is no current item.
            if (extras.getBoolean("section_fetch_new", false)) {
                isWaitingForSection = true;
            }

            launchedBySStream = extras.getBoolean("extra_launched_by_sstream", false);
            if (launchedBySStream) {
                flipboardButtonTitle = extras.getString("extra_flipboard_button_title");
                // The origin section is looked up in the user's sections, or created and added if
                // missing. Without an id, the current section is used.
                String sectionId = getIntent().getStringExtra("extra_origin_section_id");
                if (sectionId != null) {
                    originSection = flipboardManager.getUser().findSection(sectionId);
                    if (originSection == null) {
                        originSection = new Section(sectionId, null, null, null, null, false);
                        flipboardManager.getUser().addSection(originSection);
                    }
                } else {
                    originSection = section;
                }
            }

            // Views are chosen in this order: image URL, then URL to open, then the loading page
            // while waiting for the section, then the item's own view.
            if (extras.containsKey("detail_image_url")) {
                detailView = createImageOrWebView(extras);
                isSingleView = true;
            } else if (extras.containsKey("detail_open_url")) {
                detailView = createImageOrWebView(extras);
                isSingleView = true;
            } else if (currentItem == null && isWaitingForSection) {
                if (section != null) {
                    detailView = createSectionView();
                    isSingleView = true;
                } else {
                    // Waiting without a section is logged and given up, which leads to the no-view
                    // exit below.
                    CrashLogger.logException(new IllegalStateException("Section null from sstream"), null);
                    isWaitingForSection = false;
                }
            } else if (currentItem2 != null) {
                detailView = createDetailView(currentItem2);
                MeteringHelper.recordItemView(this, currentItem2);
                // Only flipmag layouts go into the flip view.
                isSingleView = !isFlipmagLayout;
            }
        }

        // With no view and no pending section load, the failure is logged. Widget launches are
        // sent to LaunchActivity in a cleared task, and the screen closes.
        if (detailView == null && !isWaitingForSection) {
            LOG.debug("exiting, can't find a fitting detailview");
            CrashLogger.logException(new IllegalStateException("can't find a fitting detailview"), "section is " + section + ", item id is " + this.currentItemId + ", extras: " + extras);

            if (isLaunchedFromWidget) {
                Intent redirect = LaunchActivity.createStartIntent(this, navFrom);
                redirect.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(redirect);
            }
            finish();
            return;
        }

        // Same flip view settings as in showDetailView. This stream also logs page positions on
        // FLIP_FINISHED.
        if (!isSingleView) {
            flipView2 = new FlipView2(this, PrerollConfigFactory.INSTANCE.createPrerollConfig()) {
                @Override
                protected int getCancelDistance() {
                    return cancelDistance;
                }

                @Override
                protected boolean isRefreshAllowed() {
                    return false;
                }

                @Override
                protected void onFlipEnd() {
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }
            };
            flipView2.setShouldHaveFlipToRefresh(false);
            FlipEventBus.getInstance().filter(new Predicate<FlipEventBus.FlipEvent>() {
                @Override
                public boolean test(FlipEventBus.FlipEvent flipEvent) {
                    return flipEvent.flipView == flipView2 &&
                            (flipEvent.state == FlipEventBus.FlipState.FLIP_WILL_COMPLETE ||
                                    flipEvent.state == FlipEventBus.FlipState.FLIP_FINISHED);
                }
            })
                    .compose(ActivityTransformers.<FlipEventBus.FlipEvent>bind(this))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<FlipEventBus.FlipEvent>() {
                        @Override
                        public void accept(FlipEventBus.FlipEvent flipEvent) {
                            if (flipEvent.state == FlipEventBus.FlipState.FLIP_WILL_COMPLETE) {
                                flipCount++;
                            } else if (flipEvent.state == FlipEventBus.FlipState.FLIP_FINISHED) {
                                LOG.debug("Number of pages: %d, current index: %d", flipView2.getNumberOfPages(), flipView2.getCurrentViewIndex());
                            }
                        }
                    })
                    .subscribe();

            flipView2.setFirstPage(detailView.getView(), null);
            setFlipView(flipView2);
            // Related items are fetched only on phones.
            if (FlipboardManager.getSharedInstance().isPhone()) {
                loadRelatedItems();
            }
            setContentView(flipView2);
            // detailView is stored so onBackPressed and handleSwipeToExit can use it.
            this.detailView = detailView;
        } else {
            this.detailView = detailView;
            if (detailView != null) {
                setContentView(detailView.getView());
            }
        }

        // Ad setup runs only for a flipped view with an item. An empty Observable completes at
        // once and runs updateAdForPage with clearCache on the IO scheduler, replacing any
        // existing manager.
        if (currentItem != null && flipView2 != null) {
            // here we get the ad item data
            final int index = flipView2.getCurrentViewIndex();
            Observable.empty().compose(ActivityTransformers.bind(this))
                    .observeOn(IoSchedulers.io())
                    .doOnComplete(new Action() {
                        @Override
                        public void run() {
                            updateAdForPage(index, true);
                        }
                    }).subscribe(new ObserverAdapter<>());

            // This view's flip events are handled on the IO scheduler. A missing manager is
            // created, and at FLIPS_IDLE the last-page flag and the manager's page state are
            // updated. Only FLIPS_IDLE events then go on to the main thread to try inserting an
            // ad.
            FlipEventBus.getInstance().filter(new Predicate<FlipEventBus.FlipEvent>() {
                @Override
                public boolean test(FlipEventBus.FlipEvent flipEvent) {
                    return flipEvent.flipView == flipView2 && (flipEvent.state == FlipEventBus.FlipState.FLIPS_IDLE
                            || flipEvent.state == FlipEventBus.FlipState.FLIP_WILL_COMPLETE);
                }
            }).compose(ActivityTransformers.<FlipEventBus.FlipEvent>bind(this))
                    .observeOn(IoSchedulers.io())
                    .map(new Function<FlipEventBus.FlipEvent, FlipEventBus.FlipEvent>() {
                        @Override
                        public FlipEventBus.FlipEvent apply(FlipEventBus.FlipEvent flipEvent) {
                            FlipPage page = flipEvent.page;
                            View childView = page != null ? page.getChild() : null;
                            if (childView instanceof FlipmagDetailView) {
                                FlipmagDetailView detailView = (FlipmagDetailView) childView;

                                if (adManager == null) {
                                    updateAdForPage(index, false);
                                }

                                if (flipEvent.state == FlipEventBus.FlipState.FLIPS_IDLE) {
                                    int currentPage = detailView.getCurrentPage();
                                    // Once the last page has been reached, the flag stays true
                                    // until logItemViewed resets it.
                                    hasReachedLastPage = hasReachedLastPage || (currentPage == detailView.getPageCount() - 1);
                                    if (adManager != null) {
                                        Ad page2 = adsByPage.get(currentPage);
                                        adManager.onPageLanded(currentPage, page2, 0, DetailActivity.this, CoverItemUtils.getCoverItems(currentItem2), null, null);
                                        pagesSinceLastAd = adManager.getPagesShownSinceLastAd();
                                    }
                                }
                            }
                            return flipEvent;
                        }
                    }).filter(new Predicate<FlipEventBus.FlipEvent>() {
                @Override
                public boolean test(FlipEventBus.FlipEvent flipEvent) {
                    return flipEvent.state == FlipEventBus.FlipState.FLIPS_IDLE;
                }
            }).observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<FlipEventBus.FlipEvent>() {
                        @Override
                        public void accept(FlipEventBus.FlipEvent flipEvent) {
                            tryInsertAdPage();
                        }
                    }).subscribe(new ObserverAdapter<>());
        }

        // A social card opens on request only for a resolved item and a non-anonymous user.
        if (currentItem2 != null && !FlipboardManager.getSharedInstance().getUser().isAnonymous()) {
            if (extras.getBoolean("extra_open_social_card", false)) {
                SocialActions.openSocialCard(currentItem2, section, this, navFrom, false);
            }
        }

        UserEngagement.recordDetailView();
        ScreenTracker.INSTANCE.trackScreen(this, "detail");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adManager != null) {
            adManager.cancelPendingAd();
        }

        View currentPageView = null;
        if (flipView2 != null) {
            int index = flipView2.getCurrentViewIndex();
            if (flipView2.getNumberOfPages() > index) {
                currentPageView = flipView2.getViewAt(index).getChild();
            }
        }
        logItemViewed(currentItem2, currentPageView);
        if (webItemView != null && webItemView.getWebView() != null) {
            webItemView.getWebView().loadUrl("about:blank");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        timeSpentMs += (SystemClock.elapsedRealtime() - resumeTimeMs);
        if (webItemView != null && webItemView.getFlWebViewClient() != null) {
            webItemView.getFlWebViewClient().markPaused();
        }

        // Leaving a roadblock page closes the activity
        if (flipView2 != null && flipView2.getNumberOfPages() > 0 && (isMeteredItem || showsRoadBlock)) {
            if (flipView2.getViewAt(flipView2.getCurrentViewIndex()).getChild() instanceof RoadBlock) {
                finish();
            }
        }

        // Debug users report a non-fatal with breadcrumbs when pausing
        if (ConfigSettingsKt.getConfigSetting().getDebugUsers().contains(FlipboardManager.getSharedInstance().getUser().uid)) {
            if (!FlipboardManager.getSharedInstance().getNetworkMonitor().isOnline()) {
                // Device is offline
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("Detail Activity - Device is offline");
            }
            CrashLogger.logException(new RuntimeException("Pausing Detail Activity"), "Check the breadcrumbs");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The resume clock restarts here; onPause adds the interval to timeSpentMs.
        resumeTimeMs = SystemClock.elapsedRealtime();
        if (webItemView != null && webItemView.getFlWebViewClient() != null) {
            webItemView.getFlWebViewClient().markResumed();
        }

        // Ad state is refreshed on the IO scheduler without clearing it, so a manager is created
        // only if none exists yet.
        final int pos = flipView2 != null ? flipView2.getCurrentViewIndex() : 0;
        Observable.empty().compose(ActivityTransformers.bind(this))
                .observeOn(IoSchedulers.io())
                .doOnComplete(new Action() {
                    @Override
                    public void run() {
                        updateAdForPage(pos, false);
                    }
                }).subscribe(new ObserverAdapter<>());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item id is saved only when a flip view exists. The JSON copy is saved whenever there
        // is an item. The timestamp is always saved, and onCreate uses it to reject old state.
        if (flipView2 != null && currentItem2 != null && currentItem2.getId() != null) {
            outState.putString("extra_current_item", currentItem2.getId());
        }

        // Save the current item itself as JSON
        if (currentItem2 != null) {
            outState.putString("state_item_json", JsonUtils.toJson(currentItem2));
        }

        outState.putLong("state_saved_timestamp", TimeFormatter.nowSeconds());
    }

    /**
     * Road-block logo clicks land here and have no effect.
     */
    public void onServiceLogoClicked(String service) {
    }

    @Override
    public void startActivity(Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            if (intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE)) {
                if (intent.getDataString() != null && intent.getDataString().contains("flipmag://")) {
                    return;
                }
            }
        }
        super.startActivity(intent);
    }

    /**
     * For subscribe, the service's subscribe web link is tried first through FlipboardUrlHandler.
     * If that does not handle it, or for sign-in, ServiceLoginActivity starts with the source view
     * type as nav-from. The exit path is recorded on the source view, and this screen finishes.
     */
    void openServiceLogin(ViewTypeProvider sourceView, final String service, final boolean isSubscribeOpen) {
        String fromPath = sourceView.getViewType().toString();
        boolean intentHandledExternally = false;
        if (isSubscribeOpen) {
            ConfigService configService = FlipboardManager.getSharedInstance().getConfigService(service);
            if (configService != null && !TextUtils.isEmpty(configService.subscribeWebLink)) {
                String targetUrl = configService.subscribeWebLink;
                intentHandledExternally = FlipboardUrlHandler.handleUrl(DetailActivity.this, Uri.parse(targetUrl), fromPath, null);
            }
        }

        if (!intentHandledExternally) {
            Intent intent = new Intent(DetailActivity.this, ServiceLoginActivity.class);
            intent.putExtra("service", service);
            intent.putExtra("extra_nav_from", fromPath);
            if (isSubscribeOpen) {
                intent.putExtra("subscribe", true);
                sourceView.setExitPath(MeteringHelper.MeteringExitPath.subscribe);
            } else {
                sourceView.setExitPath(MeteringHelper.MeteringExitPath.signIn);
            }
            intent.putExtra("extra_usage_login_opened_from", fromPath);

            startActivity(intent);
            finish();
        }
    }

    /**
     * Swallow the event.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return true;
    }

    /**
     * Swallow the event.
     */
    @Override
    public boolean onTrackballEvent(android.view.MotionEvent event) {
        return true;
    }

    @Override
    public String getScreenName() {
        // This name is separate from the detail name that onCreate passes to ScreenTracker.
        return "item";
    }
}
