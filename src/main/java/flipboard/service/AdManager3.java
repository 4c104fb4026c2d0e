/*
 * Decides when and where ads appear while a user flips through a section or article, and reports
 * what happened to them. Page navigation drives the flow: onPageLanded counts pages since the last
 * ad and, when pacing allows, calls requestNextAd, which gathers brand-safety keys from nearby
 * pages and starts a Flint or direct DFP request. createAdObserver receives the result on the main
 * thread, keeps it as readyAd (non-native) or unseenAd (native) and hands it to the callback.
 * getNextAd then places the ready slot into AdIndex, from which onPageLanded later places and logs
 * slots the user flipped past. reinit must run first because it creates adIndex and sets
 * adsEnabled; static helpers log impressions, clicks, metrics and tracking pixels.
 */
package flipboard.service;

import android.annotation.SuppressLint;
import app.usage.AdTracker;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import actions.CrashLogger;
import actions.NativeAdHelper;

import app.ads.AdRequestOptions;

import ads.AdHelper;
import ads.BrandSafetyTargetingKeys;

import app.button.ButtonLinkHandler;

import app.common.FileUtil;
import app.common.StringUtils;
import app.common.ViewUtils;

import dialogs.DialogBuilder;
import dialogs.DialogCallback;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.AdViewHolder;
import flipboard.gui.FlipToast;
import flipboard.gui.section.Group;
import flipboard.gui.section.SectionNavigator;
import flipboard.model.Ad;
import flipboard.model.AdHints;
import flipboard.model.AdUnit;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardNavigator;
import flipboard.util.ImageLoader;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.resources.R;

import app.rx.EventBus;
import observers.ObserverAdapter;

import app.usage.AdTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Instances are made through createForItem and createForSection, since the constructor is private.
 */
public class AdManager3 {
    /**
     * Pairs an ad with the asset chosen for it and, once rendered, its view holder and view. A
     * non-null brandSafetyKeys makes getNextAd suspend the manager instead of placing the slot,
     * and backupAd is what replaceWithBackupAd loads in its place.
     */
    public static class AdSlot {
        public BrandSafetyKeys brandSafetyKeys;
        public final Ad ad;
        public Ad backupAd;
        public Ad.Asset asset;

        public AdViewHolder<? extends View> adViewHolder;
        public View adView;

        public AdSlot(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }

        public AdSlot(Ad ad) {
            this.ad = ad;
        }

        /**
         * Picks the asset for the given size with the last flag true, whereas createAdObserver
         * picks with false; getBestAssetToDisplay decides what the flag changes.
         */
        public void selectAsset(int width, int height) {
            this.asset = this.ad.getBestAssetToDisplay(width, height, true);
        }
    }

    public static final FlipLog log = FlipLog.getLogger("admanager");

    /**
     * When true, onPageLanded won't start a fetch even if pacing says it's time; reinit does not
     * reset it.
     */
    public Boolean fetchBlocked = false;

    /**
     * Pages between ads when no pacing is configured for the section
     */
    private static int defaultPacing = 7;

    /**
     * Receives each ad whose click is logged, and preview ads whose metric is posted.
     */
    public static final EventBus<Ad> seenAds = new EventBus<>();
    /**
     * Read on the first reinit call and then shared by all instances.
     */
    private static Boolean touchExplorationEnabled;

    /**
     * Grows by one for each ad placed or skipped in onPageLanded; it selects the entry in the
     * pacing list, and pagesSeen plus one is sent as the page count in requests.
     */
    private int pagesSeen;
    /**
     * Counters since the last ad, restarted when the user lands on the last placed ad or skips
     * past it; getNextAd compares pagesShownSinceLastAd with an ad's min_pages_before_shown.
     */
    private volatile int itemsShownSinceLastAd;
    private volatile int pagesShownSinceLastAd;
    /**
     * Page of the last ad placed through placeAdAtPage, -1 after reinit; getAdPageRange paces from
     * it.
     */
    volatile int lastPlacedPage;
    /**
     * Highest page counted so far; -1 means none has been counted yet.
     */
    private volatile int lastPageIndexShown;
    /**
     * Page of the previous landing; onPageLanded uses it as the start of the range of skipped
     * slots.
     */
    private volatile int currentPageIndex;

    /**
     * Set by getNextAd when a slot carries brand-safety keys; while set, getNextAd returns null.
     */
    private boolean suspended = false;
    private boolean adsEnabled;
    private boolean nativeAdsEnabled = true;
    /**
     * Set when the last ad was reached but not enough pages have passed to fetch; onPageLanded
     * fetches once pagesShownSinceLastAd reaches the threshold.
     */
    private boolean pendingFetch = false;

    private final String sectionId;
    private final FeedItem feedItem;
    private final AdRequestOptions requestOptions;
    /**
     * Supplies the page size in pixels; when it reports a zero dimension, createAdObserver falls
     * back to the screen size.
     */
    private SizeProvider sizeProvider;

    /**
     * Receives each accepted slot; a native slot is delivered only while no other native ad is
     * unseen.
     */
    private Function1<AdSlot, Object> callback;

    /**
     * Non-native slot received but not yet placed; getNextAd places it, and while it is set the
     * observer rejects new ads.
     */
    volatile AdSlot readyAd;
    /**
     * Ad most recently placed or delivered as native; its page decides when page counting
     * restarts.
     */
    volatile Ad lastPlacedAd;
    /**
     * Native ad handed to the callback that the user has not landed on yet; while set,
     * onPageLanded starts no fetch and requestDfpAd refuses to run.
     */
    public Ad unseenAd;


    /**
     * Subscription of the running request; requestAd refuses to start while it is set, and
     * doFinally clears it.
     */
    volatile Disposable pendingRequest;
    /**
     * Created only in reinit, so reinit must run before getNextAd, placeReadyAd or onPageLanded.
     */
    private AdIndex adIndex;

    public interface SizeProvider {
        Point getSize();
    }

    private AdManager3(String sectionId, FeedItem feedItem, AdRequestOptions requestOptions,
            SizeProvider sizeProvider, Function1<AdSlot, Object> callback) {
        this.sectionId = sectionId;
        this.feedItem = feedItem;
        this.requestOptions = requestOptions;
        this.sizeProvider = sizeProvider;
        this.callback = callback;
    }

    /**
     * Each non-empty URL is sent through the commentary service on behalf of the current user;
     * null or empty entries are skipped.
     */
    public static void fireTrackingUrls(List<String> trackingUrls) {
        for (String trackingUrl : trackingUrls) {
            if (!TextUtils.isEmpty(trackingUrl)) {
                FlipboardManager.getSharedInstance().getCommentaryService().trackUrl(FlipboardManager.getSharedInstance().getUser(), trackingUrl);
            }
        }
    }


    /**
     * Starts one Flint ad request whose result flows to createAdObserver, and fires the previous
     * ad's tracking URLs for an impression event. At most one request runs: a call while
     * pendingRequest is set is logged to the crash logger and ignored.
     */
    private synchronized void requestAd(boolean isRetry, int pageIndex, String impressionValue, int impressionPageOffset, AdEvent2 event, List<String> tracking, List<String> pageKeywords, BrandSafetyTargetingKeys brandSafetyTargetingKeys) {
        if (pendingRequest != null) {
            RuntimeException e = new RuntimeException("Tried to get an ad when there was already a request in progress");
            e.printStackTrace();
            CrashLogger.logException(e, null);
            return;
        }
        final long start = System.currentTimeMillis();
        log.info("[AD-REQUEST-START] Requesting ad from Flint...");

        // Partner and publisher ids, like feedItem itself, exist only for article-level managers.
        String partnerId = feedItem != null ? feedItem.getPartnerID() : null;

        String publisherId = feedItem != null ? FlipboardManager.getSharedInstance().getUser().getPartnerForAuthor(feedItem.getService()) : null;

        // A root topic is sent only for boards that have a root.
        String rootTopic = null;
        final Section section = FlipboardManager.getSharedInstance().getUser().findSection(sectionId);
        if (section != null && section.isBoard() && !section.isBoardWithNoRoot()) {
            rootTopic = section.getMeta().getRootTopic();
        }

        // The impression value, event key and timestamp are sent with the request only when there
        // is something to report; otherwise all three go as null.
        final boolean shouldFireImpression = impressionValue != null || event != null;

        // Page width and height in dp, passed to the ad loaders as the slot size.
        Pair<Integer, Integer> pageAdBounds = getAdSlotBounds();
        final int page1 = pageAdBounds.first;
        final int page2 = pageAdBounds.second;

        final AdHints adHints = section != null ? section.getMeta().getAdHints() : null;
        final AdUnit adUnit = adHints != null ? NativeAdHelper.findDfpAdUnit(adHints) : null;
        // The page number sent is pagesSeen plus one, so the first request after reinit reports 1.
        Map<String, Object> adRequestParams = AdHelper.buildAdRequestParams(
                false, false, pagesSeen + 1, nativeAdsEnabled,
                adUnit,
                brandSafetyTargetingKeys
        );

        // Offsets of zero or less are sent as null, and isRetry is sent as true or null, never
        // false.
        pendingRequest = AdManager
                .fetchSectionAd(sectionId, partnerId, pageKeywords, pageIndex, shouldFireImpression ? impressionValue : null, shouldFireImpression && event != null ? event.key : null, shouldFireImpression ? System.currentTimeMillis() : null, impressionPageOffset > 0 ? impressionPageOffset : null, publisherId, rootTopic, isRetry ? isRetry : null, false, false, adRequestParams, nativeAdsEnabled, null)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<FlintObject>() {
                    @Override
                    public void accept(FlintObject adFlintObject) throws Exception {
                        // An empty answer becomes an error, so onError logs it and no slot is
                        // produced.
                        if (adFlintObject.ads == null || adFlintObject.ads.isEmpty()) {
                            throw new RuntimeException("No ad key in result object:");
                        }
                    }
                })
                .flatMap(new Function<FlintObject, Observable<AdSlot>>() {
                    @Override
                    public Observable<AdSlot> apply(FlintObject adFlintObject) throws Exception {
                        // lastAd ends up as the first ad that isn't a dfp_redirect placeholder;
                        // every ad also records the time elapsed since the request began.
                        Ad lastAd = null;
                        for (Ad ad : adFlintObject.ads) {
                            if (lastAd == null && !"dfp_redirect".equals(ad.sub_type)) {
                                lastAd = ad;
                            }
                            ad.setLoadingTime(System.currentTimeMillis() - start);
                        }
                        // When that ad carries flcpm the list goes through
                        // loadWithRedirectFallback, otherwise through loadNetworkAds; both emit
                        // AdSlots.
                        final boolean isLastAdDfpProxied = lastAd != null && lastAd.flcpm != null;
                        Observable<AdSlot> obs;
                        if (isLastAdDfpProxied) {
                            obs = NativeAdHelper.loadWithRedirectFallback(adFlintObject.ads, page1, page2, false, nativeAdsEnabled, false, requestOptions, section, feedItem, pagesSeen + 1, brandSafetyTargetingKeys);
                        } else {
                            obs = NativeAdHelper.loadNetworkAds(adFlintObject.ads, page1, page2, false, nativeAdsEnabled, false, requestOptions, section, feedItem, pagesSeen + 1, brandSafetyTargetingKeys);
                        }
                        return obs;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // Runs on success, error or disposal, which lets the next request start.
                        pendingRequest = null;
                    }
                })
                .subscribeWith(createAdObserver());

        // The previous ad's tracking pixels fire right away, not when the request completes.
        if (event == AdEvent2.IMPRESSION && tracking != null && !tracking.isEmpty()) {
            fireTrackingUrls(tracking);
        }
    }

    /**
     * Pages where the next ad may land, used for brand-safety scans; null when brand safety is
     * off. Example: lastPlacedPage 4, pacing 7 and lastPageIndexShown 9 give a start of max(11, 9)
     * + 1 = 12, and with an insertion range of 3 the range is 12 to 14.
     */
    private Pair<Integer, Integer> getAdPageRange() {
        int adPacing = getAdPacing2();
        int fromIndex = Math.max(lastPlacedPage + adPacing, lastPageIndexShown) + 1;
        if (AdHelper.isBrandSafetyEnabled(false)) {
            int indexEnd = fromIndex + AdHelper.getAdInsertionRangeFlipping() - 1;
            return new Pair<>(fromIndex, indexEnd);
        }
        return null;
    }

    /**
     * Pacing for this manager, chosen by how many ads have been seen and by whether it serves an
     * article.
     */
    private int getAdPacing2() {
        return getPacingForSection(sectionId, pagesSeen, false, this.feedItem != null);
    }

    /**
     * Returns the pages between ads for the section from the config list for its key; the page
     * index picks an entry and is capped at the last one. Example: list [3, 5, 7] with index 1
     * gives 5, and with index 6 gives 7.
     */
    public static int getPacingForSection(String sectionIdentifier, int pageIndex, boolean isNGLDevice, boolean isArticle) {
        if (sectionIdentifier == null) {
            return defaultPacing;
        }
        String key = getPacingSectionKey(sectionIdentifier, isArticle);
        // NGL devices read a separate pacing map.
        List<Integer> values = (List<Integer>) (isNGLDevice ? ConfigSettingsKt.getConfigSetting().getAdPacingNGL() : ConfigSettingsKt.getConfigSetting().getAdPacing()).get(key);
        if (values == null) {
            return defaultPacing;
        }
        if (pageIndex >= values.size()) {
            pageIndex = values.size() - 1;
        }
        return values.get(pageIndex);
    }

    /**
     * The cover stories section maps to homefeed, any other article-level manager to article, and
     * the rest to feed.
     */
    private static String getPacingSectionKey(String sectionIdentifier, boolean isArticle) {
        if ("auth/flipboard/coverstories".equals(sectionIdentifier)) {
            return "homefeed";
        } else if (isArticle) {
            return "article";
        }
        return "feed";
    }

    /**
     * Builds the subscriber shared by the Flint, DFP and backup load paths, so every result ends
     * in the same acceptance and delivery rules.
     */
    private ObserverAdapter<AdSlot> createAdObserver() {
        return new ObserverAdapter<AdSlot>() {
            @Override
            public void onNext(AdSlot ad) {
                // The section pacing overrides whatever minimum the server sent, so getNextAd
                // waits that many pages.
                int adPacing = getAdPacing2();
                ad.ad.min_items_before_shown = adPacing;
                ad.ad.min_pages_before_shown = adPacing;


                final Ad.Asset asset;
                boolean postToCallback;

                // A slot is accepted only while readyAd is empty; later ones fall through and are
                // logged as unplaced.
                synchronized (AdManager3.this) {
                    if (ad.ad != null && AdManager3.this.readyAd == null) {
                        ad.ad.setTime(System.currentTimeMillis());

                        // Non-native slots become readyAd with an asset fitted to the page; native
                        // slots are not kept in readyAd but delivered through unseenAd below.
                        if (!ad.ad.isNative()) {
                            Point size = sizeProvider.getSize();
                            // The provider can report zero before layout, so the full screen size
                            // is used instead.
                            if (size.x == 0 || size.y == 0) {
                                size.set(ViewUtils.getScreenWidth(), ViewUtils.getScreenHeight());
                            }
                            ad.asset = ad.ad.getBestAssetToDisplay(size.x, size.y, false);
                            AdManager3.this.readyAd = ad;
                            asset = ad.asset;
                        } else {
                            asset = null;
                        }
                        postToCallback = true;
                    } else {
                        postToCallback = false;
                        asset = null;
                    }
                }

                log.info("[AD-RECEIVED] Got an Ad: ad type=" + ad.ad.ad_type + ", min_pages_before_shown=" + ad.ad.min_pages_before_shown);

                if (postToCallback) {
                    if (ad.ad.isNative()) {
                        // A native ad is delivered only if no earlier native ad is still waiting
                        // to be seen; otherwise it is dropped and reported as unplaced.
                        if (unseenAd == null) {
                            lastPlacedAd = ad.ad;
                            unseenAd = ad.ad;
                            callback.invoke(ad);
                        } else {
                            String impressionValue = ad.ad.getImpressionValue();
                            logImpression(impressionValue, AdEvent2.UNPLACED, ad.ad.impression_tracking_urls, false, ad.ad, null);
                        }
                    } else {
                        callback.invoke(ad);
                    }
                } else if (ad.ad != null) {
                    logImpression(ad.ad.getImpressionValue(), AdEvent2.UNPLACED, ad.ad.impression_tracking_urls, false, ad.ad, null);
                }

                // Prefetches the chosen asset's image so it's cached when the page is built;
                // native slots have no asset here.
                if (asset != null) {
                    Context context = FlipboardManager.getSharedInstance().getAppContext();
                    ImageLoader.newBuilder(context).load(asset.url).fetch();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Failures, including the empty-answer error, are only logged; doFinally clears
                // pendingRequest so a later landing can fetch again.
                log.error("QUERY FAIL %s", e.getMessage());
            }
        };
    }

    /**
     * Compute the dimensions of the visible body of a page.
     *
     * @return The view width and height in dp.
     */
    private Pair<Integer, Integer> getAdSlotBounds() {
        // The bottom bar is subtracted in pixels before converting, so the height is what remains
        // visible above it.
        Point size = sizeProvider.getSize();
        final Context context = FlipboardManager.getSharedInstance().getAppContext();
        int containerHeight = size.y;
        int bottomBarHeight = FlipboardManager.getSharedInstance().getResources().getDimensionPixelSize(R.dimen.bottomBarHeight);
        containerHeight -= bottomBarHeight;
        int width = ViewUtils.toDp(size.x, context);
        int height = ViewUtils.toDp(containerHeight, context);
        return new Pair<>(width, height);
    }

    /**
     * Merges the brand-safety tags, keywords, adjacent topics and source URLs of the pages around
     * the next ad slot into targeting keys. With brand safety off, or too few pages loaded, the
     * sets are empty and contentUrl and isClean are null.
     */
    private BrandSafetyTargetingKeys collectBrandSafety(List<Group> groupedItems) {
        Set<String> tags = new HashSet<>();
        Set<String> keywords = new HashSet<>();
        Set<String> adjacentTopics = new HashSet<>();
        HashSet<String> articles = new HashSet<>();
        String contentUrl = null;
        Boolean isClean = null;

        Pair<Integer, Integer> pageRange = getAdPageRange();
        log.debug("[REQUEST-PREPARE] Gathering Brand Safety Tags, groupedItems " + (groupedItems != null ? groupedItems.size() : 0));
        // With a non-null range, needsBrandSafetyCheck guarantees groupedItems has more entries
        // than the range end, so every index in the loop exists.
        if (needsBrandSafetyCheck(groupedItems) && pageRange != null) {
            log.debug("Brand Safety Ad insertion range {" + pageRange.first + " , " + pageRange.second + "}");
            // The scan also covers the page just before the range unless the range starts at 0.
            // Example: range 12 to 14 scans pages 11 to 14.
            int startIndex = pageRange.first > 0 ? pageRange.first - 1 : 0;
            for (int i = startIndex; i <= pageRange.second; i++) {
                Group group = groupedItems.get(i);
                group.isBrandSafetyOk = true;
                for (FeedItem feedItem : group.getItems()) {
                    tags.addAll(feedItem.getBrandSafetyTags());
                    keywords.addAll(feedItem.getBrandSafetyKeywords());
                    adjacentTopics.addAll(feedItem.getBrandSafetyAdjacentTopics());
                    articles.add(feedItem.getSourceURL());

                    // contentUrl and isClean come from the first item scanned; isClean stays null
                    // if that item has no tags, true if they include b:clean, and false otherwise.
                    if (contentUrl == null) {
                        contentUrl = feedItem.getSourceURL();
                        if (!feedItem.getBrandSafetyTags().isEmpty()) {
                            isClean = feedItem.getBrandSafetyTags().contains("b:clean");
                        }
                    }
                    log.debug(">>> Brand Safety page index " + i + " item: " + feedItem.getStrippedTitle());
                }
            }
        }

        // Null source URLs are dropped from the article set.
        return new BrandSafetyTargetingKeys(tags, keywords, adjacentTopics, articles.stream().filter(Objects::nonNull).collect(Collectors.toSet()), contentUrl, isClean);
    }

    /**
     * Routes an ad click: deep-link ads and market links go to the system, flipboard: links to
     * in-app navigation, and web URLs to ButtonLinkHandler or the ad detail view. A null URL does
     * nothing, and a URL that fits none of these cases is ignored.
     */
    public static void handleAdClick(final FlipboardActivity activity, final Section originSection, final Ad ad, final String url) {
        if (url == null) {
            return;
        }

        if (ad.deeplink_clicks || url.startsWith("market:")) {
            // The intent carries the origin section, when there is one, and advertisement as the
            // nav source.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (originSection != null) {
                sendIntent.putExtra("extra_origin_section_id", originSection.getRemoteId());
            }
            sendIntent.putExtra("flipboard_nav_from", "advertisement");
            activity.startActivity(sendIntent);
        } else if (url.startsWith("flipboard:")) {
            final Uri uri = Uri.parse(url);
            final String remoteId = uri.getLastPathSegment();
            // showSection opens the section named by the last path segment, using the referrer
            // query parameter as nav source when present.
            if ("showSection".equalsIgnoreCase(uri.getHost())) {
                if (!TextUtils.isEmpty(remoteId)) {
                    String title = uri.getQueryParameter("title");
                    String imageUrl = uri.getQueryParameter("imageURL");

                    String referringNavFrom = uri.getQueryParameter("referrer");
                    if (TextUtils.isEmpty(referringNavFrom)) {
                        referringNavFrom = "advertisement";
                    }

                    SectionNavigator
                            .create(remoteId, null, title, "flipboard", imageUrl, ad, originSection)
                            .navigate(activity, referringNavFrom);
                }
            } else if ("addsection".equalsIgnoreCase(uri.getHost())) {
                // addsection asks the user first and opens the link only when the dialog callback
                // fires; an empty title gets the default message.
                if (!TextUtils.isEmpty(remoteId)) {
                    DialogBuilder faud = new DialogBuilder();
                    faud.setTitle(activity.getString(R.string.add_section_title));
                    String title = uri.getQueryParameter("title");
                    if (TextUtils.isEmpty(title)) {
                        faud.setMessage(activity.getString(R.string.add_section_message_default));
                    } else {
                        faud.setMessage(StringUtils.format(activity.getString(R.string.add_section_message), title));
                    }
                    faud.setPositiveButton(R.string.add_section_positive);
                    faud.setNegativeButton(R.string.add_section_negative);
                    faud.setCallback(new DialogCallback() {
                        @Override
                        public void onDialogClick(androidx.fragment.app.DialogFragment fragment) {
                            FlipboardUrlHandler.openUri(activity, uri);
                        }
                    });
                    faud.show(activity, "ad_follow_section");
                }
            } else if (!FlipboardUrlHandler.handleUri(activity, uri, "advertisement", null)) {
                // fall back to the ad detail view when the URL handler can't handle this uri
                FlipboardNavigator.openAdDetail(activity, url, ad, originSection);
            }
        } else if (Patterns.WEB_URL.matcher(url).matches()) {
            // Web links may open through ButtonLinkHandler, which is given the ad detail view as
            // its fallback.
            if (ButtonLinkHandler.canOpenWithButton(url, false, null, null, false, false, false, true)) {
                ButtonLinkHandler.openUrl(url, activity, originSection, null, "advertisement", false, false, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        FlipboardNavigator.openAdDetail(activity, url, ad, originSection);
                        return null;
                    }
                });
            } else {
                FlipboardNavigator.openAdDetail(activity, url, ad, originSection);
            }
        }
    }

    /**
     * True when brand safety is off (null range) or when more grouped pages are loaded than the
     * range end, so the range can be scanned. Example: range end 14 needs at least 15 groups.
     */
    private boolean needsBrandSafetyCheck(List<Group> groupedItems) {
        Pair<Integer, Integer> pageRange = getAdPageRange();
        return pageRange == null || groupedItems != null && groupedItems.size() > pageRange.second;
    }

    /**
     * Produces "name : text" for one asset; used only to build the crash log message.
     */
    private static String formatCustomFormatField(NativeCustomFormatAd nativeCustomFormatAd, String assetName) {
        return String.format("%s : %s", assetName, nativeCustomFormatAd.getText(assetName));
    }

    private void clearPendingRequest() throws Throwable {
        pendingRequest = null;
    }

    /**
     * Places an ad only when its page is at least two beyond the last placed one; native ads take
     * the landed page, others their own. Example: lastPlacedPage 3 and page 5 place the ad and set
     * lastPlacedPage to 5, or to 4 for a no-ad, which lets the next ad go on page 6 instead of 7.
     */
    private void placeAdAtPage(Ad ad, int pageIndex, Function1<Ad, Unit> placeAdCallback) {
        int adPageIndex = ad.isNative() ? pageIndex : ad.getPage();
        if (adPageIndex > lastPlacedPage + 1) {
            if (placeAdCallback != null) {
                placeAdCallback.invoke(ad);
            }
            lastPlacedPage = ad.isNoAd() ? adPageIndex - 1 : adPageIndex;
        }
    }


    /**
     * Maps the event to an analytics event name and logs it with the ad type.
     */
    private static void logAnalyticsEvent(final Ad ad, final AdEvent2 event) {
        String eventName = null;
        switch (event) {
            case IMPRESSION:
                eventName = "see_ad";
                break;
            case SKIPPED:
                eventName = "skipped_ad";
                break;
            case UNPLACED:
                eventName = "unplaced_ad";
                break;
            default:
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putString("content_type", ad.ad_type);
        FlipboardManager.getSharedInstance().getAnalytics().logEvent(eventName, bundle);
    }

    /**
     * Forwards the click to the DFP custom format ad on the main thread when there is one, then
     * logs it like any other click.
     */
    public static void recordAdClick(final String impressionValue,
                                     final List<String> tracking,
                                     final Ad ad,
                                     final NativeCustomFormatAd nativeCustomFormatAd,
                                     final String asset,
                                     boolean usePreview) {
        if (nativeCustomFormatAd != null) {
            ViewUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    nativeCustomFormatAd.performClick(asset);
                }
            });
        }
        logAdClick(impressionValue, tracking, ad, usePreview);
    }

    /**
     * Reports a click to AdTracker, to Flint when config allows and an impression value exists,
     * and to the tracking URLs, and records the ad in seenAds. A null ad still logs click_ad,
     * without a content type.
     */
    public static void logAdClick(String impressionValue, List<String> tracking, Ad ad, boolean isPreview) {
        log.info("logging ad click");
        AdTracker.logClick(ad);

        if (ConfigSettingsKt.getConfigSetting().getSendAdUsageEventsToFlint() && !TextUtils.isEmpty(impressionValue)) {
            AdManager.fetchAd(impressionValue, System.currentTimeMillis(), isPreview).subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter<FlintObject>() {
                @Override
                public void onError(Throwable e) {
                    log.warn("ad click request failed with error: %s", e.getMessage());
                }
            });
        }

        if (tracking != null && !tracking.isEmpty()) {
            fireTrackingUrls(tracking);
        }

        if (ad != null) {
            seenAds.record(ad);
        }

        Bundle bundle = new Bundle();
        if (ad != null) {
            bundle.putString("content_type", ad.ad_type);
        }
        FlipboardManager.getSharedInstance().getAnalytics().logEvent("click_ad", bundle);
    }

    private static void logAdImpression(String impressionValue, final long time, final AdEvent2 event, List<String> tracking, final boolean isPreview, final Ad ad, final View adView) {
        // Each ad reports its impression once: impressionLogged makes any later call return here.
        if (ad.impressionLogged) {
            return;
        }

        // DFP custom template ads record their impression with the SDK on the main thread and
        // start open measurement on the given view.
        if (ad.item != null && ad.item.getDfpNativeCustomTemplateAd() != null && event == AdEvent2.IMPRESSION) {
            ad.impressionLogged = true;
            final NativeCustomFormatAd nativeCustomFormatAd = ad.item.getDfpNativeCustomTemplateAd();

            FlipboardManager.getSharedInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    ad.item.getDfpNativeCustomTemplateAd().recordImpression();
                }
            });
            // One custom format ID is excluded from open measurement.
            if (nativeCustomFormatAd != null && !"11863818".equals(nativeCustomFormatAd.getCustomFormatId())) {
                NativeCustomFormatAd.DisplayOpenMeasurement openStartMeasurement = null;
                // A failure here goes to the crash logger with all the ad's asset texts and its
                // format ID, and measurement is skipped.
                try {
                    openStartMeasurement = nativeCustomFormatAd.getDisplayOpenMeasurement();
                } catch (Exception e) {
                    String adLog = nativeCustomFormatAd.getAvailableAssetNames().stream().map(assetName -> formatCustomFormatField(nativeCustomFormatAd, assetName))
                            .collect(Collectors.joining("-"));
                    CrashLogger.logException(e, String.format("%s - %s", adLog, nativeCustomFormatAd.getCustomFormatId()));
                }
                // Measurement needs a view, so calls without one only record the impression.
                if (openStartMeasurement != null && adView != null) {
                    openStartMeasurement.setView(adView);
                    openStartMeasurement.start();
                }
            }
        }

        // Without an impression value nothing goes to AdTracker or Flint; analytics still fire if
        // the DFP branch above marked the ad.
        if (impressionValue != null) {
            ad.impressionLogged = true;
            AdTracker.logImpression(ad, impressionValue, event, adView != null ? adView.getContext() : FlipboardManager.getSharedInstance().getAppContext());

            if (ConfigSettingsKt.getConfigSetting().getSendAdUsageEventsToFlint()) {
                AdManager.fetchAdForEvent(impressionValue, event != null ? event.key : null, time, isPreview, ad.impressionReason).subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter<FlintObject>() {
                    @Override
                    public void onError(Throwable e) {
                        log.error("IMPRESSION FAIL %s", e.getMessage());
                    }
                });
            }

            // Tracking pixels fire only for real impressions, not for skipped or unplaced ads.
            if (event == AdEvent2.IMPRESSION && tracking != null && !tracking.isEmpty()) {
                fireTrackingUrls(tracking);
            }
        }
        if (ad.impressionLogged) {
            logAnalyticsEvent(ad, event);
        }
    }

    /**
     * Uses the current time as the event time.
     */
    public static void logImpression(String impressionValue, AdEvent2 event, List<String> tracking, boolean isPreview, Ad ad, View adView) {
        logAdImpression(impressionValue, System.currentTimeMillis(), event, tracking, isPreview, ad, adView);
    }

    /**
     * Posts a timing metric for an impression value; empty values are dropped. hasPenalty is sent
     * as 1, 0 or null for true, false or null.
     */
    private static void postAdMetric(String impressionValue, final long time, final long duration, final Integer pageIndex, final Ad adData, final boolean isPreview, final Integer pageIndex2, final Boolean hasPenalty, final boolean isEligible) {
        if (TextUtils.isEmpty(impressionValue)) {
            return;
        }

        log.info("logging ad metric: " + impressionValue);
        Integer adPenalty = hasPenalty != null ? hasPenalty ? 1 : 0 : null;

        AdManager.fetchAdMetric(impressionValue, duration, time, pageIndex, pageIndex2, adPenalty, isEligible)
                .subscribeOn(Schedulers.io())
                .subscribe(new ObserverAdapter<FlintObject>() {
                    @Override
                    public void onError(Throwable e) {
                        log.error("IMPRESSION FAIL %s", e.getMessage());
                    }
                });

        // Preview ads are recorded in seenAds once their metric is sent.
        if (isPreview && adData != null) {
            seenAds.record(adData);
        }
    }

    /**
     * The time argument is sent as the duration, with now as the timestamp.
     */
    public static void logAdMetricAt(String impressionValue, long time, Ad adData, boolean isPreview, Boolean hasPenalty, boolean isEligible) {
        long now = System.currentTimeMillis();
        postAdMetric(impressionValue, now, time, null, adData, isPreview, null, hasPenalty, isEligible);
    }

    /**
     * Sends a zero duration stamped with now.
     */
    public static void logAdMetricNow(String impressionValue, Ad adData, boolean isPreview, Boolean hasPenalty, boolean isEligible) {
        long startTime = System.currentTimeMillis();
        postAdMetric(impressionValue, startTime, 0L, null, adData, isPreview, null, hasPenalty, isEligible);
    }

    /**
     * Same as logAdMetricNow with no penalty value.
     */
    public static void logAdMetricDefault(String impressionValue, Ad adData, boolean isPreview, boolean isEligible) {
        logAdMetricNow(impressionValue, adData, isPreview, null, isEligible);
    }

    /**
     * Fetches the next ad: brand-safety keys are gathered first, then either a direct DFP request
     * goes out (phones with the DFP preference on) or a Flint request that also carries the given
     * ad's impression.
     */
    private synchronized void requestNextAd(boolean isRetry, int pageIndex, Ad ad, int impressionCount, AdEvent2 impressionType, List<String> pageKeywords, List<Group> groupedItems) {
        BrandSafetyTargetingKeys brandSafetyTargetingKeys = collectBrandSafety(groupedItems);
        log.debug("Brand Safety Tags " + brandSafetyTargetingKeys.getTags().toString() + " Keywords:" + brandSafetyTargetingKeys.getKeywords().toString() + " Adjacent topics:" + brandSafetyTargetingKeys.getAdjacentTopics().toString());
        String impressionValue = null;
        List<String> tracking = null;
        AdEvent2 impressionType2 = null;
        boolean supportsNativeDfpAd = FlipboardManager.getSharedInstance().getPrefs().getBoolean("pref_key_enable_dfp_direct_request", false);
        if (FlipboardManager.getSharedInstance().isPhone() && supportsNativeDfpAd) {
            // On this path the given ad's impression is not reported by this method.
            requestDfpAd(brandSafetyTargetingKeys);
        } else {
            // Marking the ad logged here means its impression is reported only through this
            // request; a later logImpression call for it returns early.
            if (ad != null && !ad.impressionLogged) {
                impressionValue = ad.getImpressionValue();
                tracking = ad.impression_tracking_urls;
                ad.impressionLogged = true;
                impressionType2 = impressionType;
            }
            requestAd(isRetry, pageIndex, impressionValue, impressionCount, impressionType2, tracking, pageKeywords, brandSafetyTargetingKeys);
        }
    }

    /**
     * Posts how long a load took: startTime is sent as the duration, impressionCount and
     * impressionPageOffset as the two page indices.
     */
    public static void logAdLoadMetric(String impressionValue, long startTime, Integer impressionCount, Integer impressionPageOffset, boolean isEligible) {
        long currentTime = System.currentTimeMillis();
        postAdMetric(impressionValue, currentTime, startTime, impressionCount, null, false, impressionPageOffset, null, isEligible);
    }

    /**
     * Article-level manager; its request option flags differ from the section version, and
     * AdRequestOptions defines their meaning.
     */
    public static AdManager3 createForItem(String sectionId, FeedItem feedItem, SizeProvider sizeProvider, Function1<AdSlot, Object> callback) {
        AdRequestOptions requestOptions = new AdRequestOptions(false, false, true, false);
        return new AdManager3(sectionId, feedItem, requestOptions, sizeProvider, callback);
    }

    /**
     * Section-level manager without a feed item, so pacing uses the feed or homefeed key.
     */
    public static AdManager3 createForSection(String sectionId, SizeProvider sizeProvider, Function1<AdSlot, Object> callback) {
        AdRequestOptions requestOptions = new AdRequestOptions(true, true, true, true);
        return new AdManager3(sectionId, null, requestOptions, sizeProvider, callback);
    }

    // Requests an ad directly from DFP through a placeholder redirect ad instead of asking Flint
    private synchronized void requestDfpAd(BrandSafetyTargetingKeys brandSafetyTargetingKeys) {
        // Refuses while a request runs or a native ad is still unseen; such calls are logged to
        // the crash logger.
        if (pendingRequest == null && unseenAd == null) {
            log.info("[AD-REQUEST-START] Requesting Ad from DFP...");
            Section section = FlipboardManager.getSharedInstance().getUser().findSection(sectionId);
            Pair<Integer, Integer> pageAdBounds = getAdSlotBounds();
            int width = pageAdBounds.first;
            int height = pageAdBounds.second;
            List<Ad> list = new ArrayList<>();
            // A single placeholder ad with sub_type dfp_redirect is handed to loadNetworkAds, with
            // the page size in dp as the slot bounds.
            Ad ad = new Ad();
            ad.ad_type = "native";
            ad.sub_type = "dfp_redirect";
            FeedItem item = new FeedItem();
            item.setType("dfp-redirect");
            ad.item = item;
            list.add(ad);
            pendingRequest = NativeAdHelper.loadNetworkAds(list, width, height, false, nativeAdsEnabled, false, requestOptions, section, feedItem, pagesSeen + 1, brandSafetyTargetingKeys)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doFinally(() -> clearPendingRequest())
                    .subscribeWith(createAdObserver());
            return;
        }
        RuntimeException e = new RuntimeException("Tried to get an ad when there was already a request in progress or there is an unseen ads");
        e.printStackTrace();
        CrashLogger.logException(e, null);
    }

    /**
     * Returns the slot to place after currentPage, or null. A slot is placed when it isn't
     * expired, enough pages have passed since the last ad and its page is no later than the next
     * page. Example: currentPage 10 and lastPageIndexShown 12 give next page 13, so an ad with
     * page 13 or lower is moved to 13.
     */
    public synchronized AdSlot getNextAd(int currentPage, List<String> pageKeywords, List<Group> groupedItems) {
        if (adsEnabled && !suspended) {
            log.debug("next ad %s, currentPageIndex=%s", readyAd != null, currentPage);
            if (hasAdToPlace()) {
                AdSlot slot = readyAd;
                int nextPageIndex = Math.max(currentPage, lastPageIndexShown) + 1;
                Ad ad;
                if (slot != null) {
                    ad = slot.ad;
                    long currentTimeMillis = System.currentTimeMillis();
                    if (ad.isExpired(currentTimeMillis)) {
                        readyAd = null;
                        log.info("nextAdToPlace: discarding expired ad, %s ms ago", currentTimeMillis - ad.getTime());
                    } else {
                        if (pagesShownSinceLastAd >= ad.min_pages_before_shown && ad.getPage() <= nextPageIndex) {
                            log.info("next ad at page index=%s lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s",
                                    nextPageIndex, lastPageIndexShown, pagesShownSinceLastAd, itemsShownSinceLastAd);
                            ad.setPage(nextPageIndex);
                            // With brand-safety keys the slot stays in readyAd and the manager
                            // suspends, so getNextAd returns null until setSuspended(false).
                            if (slot.brandSafetyKeys != null) {
                                setSuspended(true);
                            } else {
                                readyAd = null;
                                lastPlacedAd = ad;
                                // Indexed by page so onPageLanded can place and log it if the user
                                // flips past.
                                adIndex.addAd(nextPageIndex, slot);
                            }
                            return slot;
                        }
                        ad = null;
                    }
                } else {
                    ad = null;
                }
                // Only the expired-ad branch leaves ad non-null, so an expired ad triggers a new
                // request that reports it as unplaced.
                if (ad != null) {
                    log.debug("No unplaced ad, trying to get a new one");
                    requestNextAd(false, currentPage, ad, pagesShownSinceLastAd, AdEvent2.UNPLACED, pageKeywords, groupedItems);
                }
            }
            return null;
        }
        return null;
    }

    public int getLastPlacedPage() {
        return lastPlacedPage;
    }

    public int getLastPageIndexShown() {
        return lastPageIndexShown;
    }

    public int getPagesShownSinceLastAd() {
        return pagesShownSinceLastAd;
    }

    /**
     * Runs on every page landing: places any indexed slots between the previous and the new page
     * and logs them as skipped, places nextAd if this page is an ad, updates the counters, then
     * decides whether to fetch the next ad and how to report nextAd's impression.
     */
    public void onPageLanded(int pageIndex, Ad nextAd, int itemsOnPage, FlipboardActivity activity, List<String> pageKeywords, List<Group> groupedItems, Function1<Ad, Unit> placeAdCallback) {
        if (adsEnabled) {
            // Both ends' even keys are excluded, so slots with an asset on the start or end page
            // are not treated as skipped.
            for (AdSlot adSlot : adIndex.getAdsInRange(currentPageIndex, pageIndex)) {
                placeAdAtPage(adSlot.ad, pageIndex, placeAdCallback);
                logImpression(adSlot.ad.getImpressionValue(), AdEvent2.SKIPPED, adSlot.ad.impression_tracking_urls, false, adSlot.ad, null);
                // Each placed ad moves pagesSeen on to the next pacing entry.
                pagesSeen++;
            }
            if (placeAdCallback != null && nextAd != null) {
                placeAdAtPage(nextAd, pageIndex, placeAdCallback);
                pagesSeen++;
            }

            boolean fetchNextAd;
            int impressionCount = -1;
            int adPacing = getAdPacing2();
            int adPrep = AdHelper.getAdPrepFlipping();
            // Pages to wait after the last ad before fetching: pacing minus the prep count, passed
            // to FileUtil.clamp with bounds 0 and pacing; prep -1 means no wait. Example: pacing 7
            // and prep 2 give 5.
            int minPagesShownToFetchAd = adPrep == -1 ? 0 : FileUtil.clamp(adPacing - adPrep, 0, adPacing);

            synchronized (this) {
                currentPageIndex = pageIndex;
                boolean readyToFetch = false;

                if (nextAd != null) {
                    if (nextAd == unseenAd) {
                        unseenAd = null;
                        log.debug("landed on ad, making it no longer unseen: %s", nextAd);
                    }
                    // The last placed ad counts as reached when no page was counted yet or the
                    // counted page is at or beyond its page.
                    boolean landedLastAd = lastPlacedAd != null && (lastPageIndexShown == -1 || lastPageIndexShown >= lastPlacedAd.getPage());
                    // Counters restart here; the fetch either happens now or is deferred through
                    // pendingFetch until enough pages pass.
                    if (readyAd == null && pendingRequest == null && landedLastAd && unseenAd == null && !pendingFetch) {
                        log.info("landed last ad at index %s, minPagesShownToFetchAd %s", pageIndex, minPagesShownToFetchAd);
                        if (minPagesShownToFetchAd == 0) {
                            readyToFetch = true;
                        } else {
                            pendingFetch = true;
                        }
                        pagesShownSinceLastAd = 0;
                        itemsShownSinceLastAd = 0;
                        lastPageIndexShown = pageIndex;
                    }
                } else {
                    // Only forward progress counts; flipping back leaves the counters alone.
                    if (lastPageIndexShown < 0 || pageIndex > lastPageIndexShown) {
                        pagesShownSinceLastAd += 1;
                        itemsShownSinceLastAd += itemsOnPage;
                        lastPageIndexShown = pageIndex;
                    }

                    // nothing ready, pending or unseen: decide whether to fetch the next ad
                    if (readyAd == null && pendingRequest == null && unseenAd == null) {
                        // Before any ad is placed the first flip fetches, unless config turns this
                        // off, in which case reinit fetches up front instead.
                        if (lastPlacedAd == null && !ConfigSettingsKt.getConfigSetting().getDisableRenderRateFlipBeforeFirstAd()) {
                            log.info("landed on first flip");
                            readyToFetch = true;
                        } else if (!pendingFetch) {
                            // Skipping past the last placed ad without landing on it restarts
                            // counting at this page and sends an impression count of 0.
                            if (lastPlacedAd != null && pageIndex >= lastPlacedAd.getPage()) {
                                log.info("resetting page counting because we skipped past last ad, page index %s, minPagesShownToFetchAd=%s", pageIndex, minPagesShownToFetchAd);
                                pagesShownSinceLastAd = 1;
                                itemsShownSinceLastAd = itemsOnPage;
                                lastPageIndexShown = pageIndex;
                                if (minPagesShownToFetchAd <= 1) {
                                    readyToFetch = true;
                                } else {
                                    // wait for more pages before fetching
                                    pendingFetch = true;
                                }
                                impressionCount = 0;
                            }
                        } else if (pagesShownSinceLastAd >= minPagesShownToFetchAd) {
                            readyToFetch = true;
                        }
                    }
                }

                // A fetch also needs fetchBlocked off and either brand safety off or enough
                // grouped pages to scan the next range.
                fetchNextAd = readyToFetch && !fetchBlocked && needsBrandSafetyCheck(groupedItems);
            }
            log.info("landed on page index=%s landedOnAd=%s, fetchNextAd=%s, pendingFetchAd=%s, pagesShownSinceLastAd=%s lastPageIndexShown=%s, groupedItems %s, itemsShownSinceLastAd=%s unseenNativeAd=%s nextAdToPlace=%s", pageIndex, nextAd != null, fetchNextAd, pendingFetch, pagesShownSinceLastAd, lastPageIndexShown, groupedItems != null ? groupedItems.size() : 0, itemsShownSinceLastAd, unseenAd != null ? "true" : "false", readyAd != null ? readyAd.ad : null);

            AdEvent2 event = AdEvent2.IMPRESSION;

            // video, MRAID and DFP custom template ads log their own impressions
            boolean logImpression = nextAd != null && nextAd.item != null && (nextAd.item.getVAST() != null || nextAd.item.isMraidAd() || nextAd.item.isMraidAdx() || nextAd.item.getDfpNativeCustomTemplateAd() != null) ? false : true;
            // When fetching, nextAd's impression rides on the request instead of a separate log
            // call; impressionCount defaults to the pages counted since the last ad.
            if (fetchNextAd) {
                pendingFetch = false;
                if (impressionCount < 0) {
                    impressionCount = pagesShownSinceLastAd;
                }
                if (nextAd != null && logImpression) {
                    requestNextAd(false, pageIndex, nextAd, impressionCount, AdEvent2.IMPRESSION, pageKeywords, groupedItems);
                    // requestAd doesn't log analytics, so the impression event is logged here.
                    logAnalyticsEvent(nextAd, AdEvent2.IMPRESSION);
                } else {
                    requestNextAd(false, pageIndex, null, impressionCount, AdEvent2.IMPRESSION, pageKeywords, groupedItems);
                }
                // Debug toast, shown only with the preference on.
                if (FlipboardManager.getSharedInstance().getPrefs().getBoolean("pref_key_enable_ad_fetch_toast", false)) {
                    FlipToast.show(activity, "Fetching next ad after " + pagesShownSinceLastAd + " pages since last ad, Ad Prep=" + adPrep + " Ad Pacing=" + adPacing);
                }
            } else if (nextAd != null && logImpression) {
                logImpression(nextAd.getImpressionValue(), event, nextAd.impression_tracking_urls, false, nextAd, null);
            }
        }
    }

    /**
     * Resets placement state for a new page sequence, starting from the given counts: discards
     * what is ready or pending, rebuilds the index, rereads whether ads are enabled and, when
     * config turns off the first-flip fetch, requests an ad right away as a retry. cancelPendingAd
     * runs with the previous adsEnabled value, so on the first call it does nothing.
     */
    public void reinit(int pageIndex, int pagesShown, int itemsShown, List<String> pageKeywords, List<Group> groupedItems) {
        cancelPendingAd();
        log.debug("Reinit ad manager");
        readyAd = null;
        unseenAd = null;
        pendingFetch = false;
        pagesShownSinceLastAd = pagesShown;
        itemsShownSinceLastAd = itemsShown;
        lastPageIndexShown = -1;
        lastPlacedAd = null;
        lastPlacedPage = -1;
        // Dropped here as well, so the request below may start.
        pendingRequest = null;
        currentPageIndex = -1;
        pagesSeen = 0;
        adIndex = new AdIndex();
        adsEnabled = FlipboardManager.getSharedInstance().getPrefs().getBoolean("pref_key_enable_ads", true);
        if (touchExplorationEnabled == null) {
            touchExplorationEnabled = ((AccessibilityManager) FlipboardManager.getSharedInstance().getAppContext().getSystemService("accessibility")).isTouchExplorationEnabled();
        }
        // ads are turned off while touch exploration is on
        adsEnabled &= !touchExplorationEnabled;
        if (adsEnabled && ConfigSettingsKt.getConfigSetting().getDisableRenderRateFlipBeforeFirstAd()) {
            requestNextAd(true, pageIndex, null, pagesShown, null, pageKeywords, groupedItems);
        }
    }

    public synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Also true for an expired ready slot, so getNextAd gets the chance to discard it and request
     * another.
     */
    public boolean hasAdToPlace() {
        if (!adsEnabled) {
            return false;
        }
        AdSlot slot = readyAd;
        if (slot != null) {
            long currentTimeMillis = System.currentTimeMillis();
            return slot.ad.isExpired(currentTimeMillis) || pagesShownSinceLastAd >= slot.ad.min_pages_before_shown;
        }
        return false;
    }

    /**
     * Indexes the slot at its ad's current page, which getNextAd set before holding it back, and
     * clears readyAd so new ads are accepted.
     */
    public void placeReadyAd(AdSlot readyAd) {
        this.readyAd = null;
        this.lastPlacedAd = readyAd.ad;
        this.adIndex.addAd(lastPlacedAd.getPage(), readyAd);
    }

    @SuppressLint("CheckResult")
    public void replaceWithBackupAd(AdSlot adData, int impressionCount, List<Group> groupedItems) {
        unseenAd = null;
        readyAd = null;
        List<Ad> list;
        if (adData.backupAd != null) {
            log.debug("> Replacing it with the Flint backup Ad");
            adData.backupAd.impressionReason = "brand_safety_flint_ad";
            list = new ArrayList<>();
            list.add(adData.backupAd);
            NativeAdHelper.loadNetworkAds(list, 0, 0, false, nativeAdsEnabled, false, requestOptions, null, feedItem, pagesSeen + 1, null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(createAdObserver());
        } else {
            log.debug("> Replacing it with a no-ad");
            list = new ArrayList<>();
            Ad ad = adData.ad;
            // The original ad object is changed in place.
            ad.ad_type = "no-ad";
            ad.item = null;
            ad.impressionReason = "brand_safety_dropped";
            list.add(ad);
            NativeAdHelper.loadNetworkAds(list, 0, 0, false, nativeAdsEnabled, false, requestOptions, null, feedItem, pagesSeen + 1, null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(createAdObserver());
        }
    }

    /**
     * Drops the ready slot or disposes the pending request without requesting another.
     */
    public void cancelPendingAd() {
        discardUnplacedAd(-1, false, null);
    }

    /**
     * Removes the ready slot, or cancels the running request if none is ready. With placeLastAd
     * the ready slot's impression is reported as unplaced through a new request, or a cancelled
     * request is restarted; without it the ready slot is logged as unplaced and nothing new is
     * requested.
     */
    public void discardUnplacedAd(int pageIndex, boolean placeLastAd, List<String> pageKeywords) {
        if (adsEnabled) {
            boolean cancel = false;
            final AdSlot adForNextPage;
            synchronized (this) {
                // A ready slot takes precedence; the pending request is left running in that case.
                if (readyAd != null) {
                    adForNextPage = readyAd;
                    readyAd = null;
                } else if (pendingRequest != null) {
                    cancel = true;
                    pendingRequest.dispose();
                    adForNextPage = null;
                } else {
                    adForNextPage = null;
                }
            }
            if (adForNextPage != null) {
                log.debug("Discarding unplaced ad, replacing: " + placeLastAd);
                if (placeLastAd) {
                    requestNextAd(false, pageIndex, adForNextPage.ad, pagesShownSinceLastAd, AdEvent2.UNPLACED, pageKeywords, null);
                } else {
                    logImpression(adForNextPage.ad.getImpressionValue(), AdEvent2.UNPLACED, adForNextPage.ad.impression_tracking_urls, false, adForNextPage.ad, null);
                }
            } else if (placeLastAd && cancel) {
                log.info("discarding in progress ad");
                requestNextAd(false, pageIndex, null, pagesShownSinceLastAd, AdEvent2.UNPLACED, pageKeywords, null);
            } else {
                log.debug("no ad to discard");
            }
        }
    }

    /**
     * key is the string sent to Flint as the event name.
     */
    public enum AdEvent2 {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced");

        public final String key;

        AdEvent2(String key) {
            this.key = key;
        }
    }

    /**
     * Placed slots ordered by page, keyed by twice the page index: even keys for slots with an
     * asset, the odd key just before for slots without one.
     */
    static class AdIndex {
        private TreeMap<Integer, AdSlot> adsByIndex = new TreeMap<>();

        /**
         * Returns slots strictly between the two pages plus the asset-less slot of the larger
         * page, in either direction; equal pages give nothing. Example: pages 3 and 6 give keys 7
         * through 11, i.e. pages 4 and 5 and the asset-less slot of page 6.
         */
        public Collection<AdSlot> getAdsInRange(int startPageIndex, int endPageIndex) {
            NavigableMap<Integer, AdSlot> adsInRange;

            if (endPageIndex > startPageIndex) {
                adsInRange = adsByIndex.subMap(startPageIndex * 2 + 0, false, endPageIndex * 2 + 0, false);
            } else {
                adsInRange = adsByIndex.subMap(endPageIndex * 2 + 0, false, startPageIndex * 2 + 0, false);
            }

            return adsInRange.values();
        }

        public void addAd(int pageIndex, AdSlot slot) {
            // slots without an asset are keyed just before the page's even key,
            // so they don't overwrite a slot with an asset on the same page
            if (slot.asset == null) {
                // A later slot with the same key replaces the earlier one.
                adsByIndex.put(pageIndex * 2 - 1, slot);
            } else {
                adsByIndex.put(pageIndex * 2 + 0, slot);
            }
        }
    }
}
