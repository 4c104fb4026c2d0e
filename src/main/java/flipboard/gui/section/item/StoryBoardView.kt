/*
 * Shows a group feed item as a horizontal carousel of story pages behind a shared header, with a
 * panning background image for multi-page items. bind expands the group into CarouselItem pages
 * and hands them to the CarouselView, which calls createItemView for each page and reports swipes
 * through the ViewPager callbacks. onVisibilityChanged and onPageSelected share currentPageIndex,
 * visibleStartTime, impressionCount and displayedItems to log page views, ad impressions and a
 * load metric for each visible stretch. setViewFlags and setClickListeners must run before pages
 * are created, because the fields they fill are lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import actions.SocialActions
import actions.bindTo as bindTo2
import actions.getActivity
import ads.AdImpressionTarget
import app.common.FileUtil
import app.common.isNotEmptyCollection
import app.common.subscribeOnMainThread
import flipboard.app.flipping.FlipEventBus
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.ViewBindings
import flipboard.gui.section.CarouselItemView
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.SectionViewAdapter
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager3
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicInteger
import io.reactivex.rxjava3.disposables.Disposable
import res.R
import app.ads.ViewabilityTracker

class StoryBoardView(context: Context) : FrameLayout(context), ItemView, AdImpressionTarget,
        CarouselView.ViewAdapter<StoryBoardView.CarouselItem>, ViewPager.OnPageChangeListener {

    /**
     * The group item currently bound. buildCarouselItems reads it to set each child's parentGroup,
     * so bind must assign it first.
     */
    var feedItem: FeedItem? = null

    /**
     * Pages in carousel order, rebuilt by each bind. Positions from the ViewPager callbacks index
     * straight into this list.
     */
    private lateinit var carouselItems: List<CarouselItem>

    /**
     * Passed to SectionViewAdapter.createItemView; it is lateinit, so setViewFlags must run before
     * any standard page is built.
     */
    private lateinit var storyBoardViewFlags: SectionViewAdapter.ItemViewFlags

    private var parentSection: Section? = null

    private lateinit var section: Section

    /**
     * Lateinit, set through setClickListeners; it is read by createItemView, so it must be set
     * before the carousel builds pages.
     */
    private lateinit var storyBoardClickListener: View.OnClickListener

    /**
     * Invoked from onPageSelected only when the swipe lands on a different story item.
     */
    private lateinit var onHorizontalPageChange: () -> Unit

    /**
     * Base page index given to single-page items and to the first page of a multi-page span;
     * trackPageView only logs pages whose index equals it.
     */
    private var itemIndex: Int = 0

    /**
     * Offset in pixels from the previous onPageScrolled call, used to turn the absolute offset
     * into a per-callback delta.
     */
    private var lastScrollPosition: Int = 0

    var sectionViewUsageTracker: SectionTracker? = null

    private var pageViewSubscription: Disposable? = null
    private var viewabilityVerifier: ViewabilityTracker? = null

    /**
     * Set to the elapsed-realtime clock when the view becomes visible and reset to -1 when it is
     * hidden; the load metric is only logged while it is positive.
     */
    private var visibleStartTime: Long = -1L

    /**
     * the index of the first carousel page for a multiPageItem
     */
    private var firstIndexOfItem: Int = -1

    /**
     * the index of the last carousel page for a multiPageItem
     */
    private var lastIndexOfItem: Int = -1

    private val carouselView: CarouselView by ViewBindings.bindView(this, R.id.carousel_view)
    private val panningBackgroundImageView: PanningImageView by ViewBindings.bindView(this, R.id.panning_background_view)

    /**
     * Stays -1 until the first onPageSelected, and until then onVisibilityChanged and
     * onPageSelected skip all page-level work.
     */
    private var currentPageIndex: Int = -1
    /**
     * Counts seenAds emissions matching this group's ad while visible. The count is atomic because
     * the seenAds subscription, not this view, drives the increments.
     */
    private var impressionCount: AtomicInteger = AtomicInteger(0)

    /**
     * Distinct items whose display metric was logged during the current visible stretch; its size
     * is reported by the load metric and it is cleared on hide.
     */
    private val displayedItems = mutableListOf<FeedItem>()

    init {
        LayoutInflater.from(context).inflate(R.layout.story_board, this)
    }

    fun setViewFlags(itemViewFlags: SectionViewAdapter.ItemViewFlags) {
        storyBoardViewFlags = itemViewFlags
    }

    override fun setActionClickListener(x: Int, onClickListener: View.OnClickListener) {}

    /**
     * Both values are lateinit, so this must be called before pages are created or a swipe is
     * delivered.
     */
    fun setClickListeners(onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit) {
        storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    /**
     * Stores the section context, registers this view as the carousel's adapter and page listener,
     * then builds and installs the pages. The arrow hint, header, ad marking and verification
     * scripts depend on the rebuilt page list and on item.flintAd.
     */
    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.feedItem = item
        this.parentSection = parentSection
        this.section = section

        carouselView.viewAdapter = this
        carouselView.setOnPageChangeListener(this)

        carouselItems = buildCarouselItems(item)
        carouselView.setItems(carouselItems)

        // Customizations come from the first story item only, after buildCarouselItems has
        // filtered the list.
        val feedItemCustomizer = item.items?.let { it.firstOrNull() }?.let {
            it.customizer?.customizations
        }

        val hasArrowHintDisabled = feedItemCustomizer?.storyboardArrowHintDisabled == true

        // A single page has nothing to swipe to, so the hint needs at least two pages.
        if (carouselItems.size > 1 && !hasArrowHintDisabled) {
            carouselView.showArrowHint()
        }
        carouselView.bindHeader(section, item)

        if (item.flintAd != null) {
            carouselView.markAsAd()
        }

        // Any earlier viewability tracker is replaced by one built from this item's ad scripts;
        // nothing is created when the ad has no scripts.
        loadVerificationScripts()
    }

    /**
     * Returns how many pages come before the first page showing feedItem.items[searchingIndex],
     * which is the insertion point for a companion ad. If no page matches, takeWhile keeps the
     * whole list and the ad goes at the end. searchingIndex must be within feedItem.items, or get
     * throws. Example: pages [A, B, B, C] and index 2 (item C) give 3.
     */
    private fun countMatchingPages(searchingIndex: Int, carouselItems: List<CarouselItem>): Int {
        val index = feedItem?.items?.get(searchingIndex)

        val partial = carouselItems.takeWhile { item ->
            val carouselIndex = item.item

            carouselIndex != index
        }

        return partial.size
    }

    /**
     * Builds one carousel page per story item, or several for a multi-page item. For non-ad
     * groups, hidden items are dropped and the filtered list is written back into item.items. If
     * every item is hidden, the first item is kept, or a "status" item when the list is
     * null or empty, so the carousel is never empty. Ad groups are left unfiltered.
     */
    private fun buildCarouselItems(item: FeedItem): List<CarouselItem> {
        val items = mutableListOf<CarouselItem>()

        // Only non-ad groups are filtered, and the filtered list replaces item.items, so later
        // reads of feedItem.items see the same children as the pages.
        if (item.flintAd == null) {
            val itemsTemp = item.items?.let {
                it.filter {
                    !FlipboardManager.instance.user.isItemHidden(it, false)
                }
            } ?: emptyList()

            if (itemsTemp.isEmpty()) {
                val listItem = item.items?.let { it.firstOrNull() } ?: FeedItem("status")

                item.items = listOf(listItem)
            } else {
                item.items = itemsTemp
            }
        }

        item.items?.let {
            for (storyBoardItem in it) {
                // The parent is the feedItem field rather than the item argument, so bind sets
                // that field before this runs.
                storyBoardItem.parentGroup = feedItem

                // If an item has more than one page, handle it here.
                if (storyBoardItem.multiPageSpan > 0) {
                    // Example: span 3 reached when one page already exists gives pages at carousel
                    // positions 1, 2, 3 with indices 0, 1, 2, so firstIndexOfItem is 1 and
                    // lastIndexOfItem is 3.
                    var multiPageItemsCount = storyBoardItem.multiPageSpan
                    var multiPageItemsIndex = itemIndex
                    while (multiPageItemsCount > 0) {
                        // remember the index of the first multipage item
                        if (multiPageItemsIndex == itemIndex) firstIndexOfItem = items.size
                        // last index of last item (will get overwritten for multipage items)
                        lastIndexOfItem = items.size
                        items.add(CarouselItem(storyBoardItem, multiPageItemsIndex))
                        multiPageItemsIndex++
                        multiPageItemsCount--
                    }
                } else {
                    items.add(CarouselItem(storyBoardItem, itemIndex))
                }
            }
        }

        // Companion ads with a non-negative index go before that item's pages, index -3 appends them.
        item.flintAd?.companion_ads?.let {
            it.forEach {
                // Companion ads with other negative indices, or with no companion_ad, are skipped.
                if (it.index >= 0 || it.index == -3) {
                    if (it.companion_ad != null) {
                        val companionAd = if (it.index >= 0) {
                            CarouselItem(it.companion_ad, itemIndex)
                        } else {
                            CarouselItem(it.companion_ad, itemIndex)
                        }

                        if (it.index >= 0) {
                            // Insertion uses the page list built so far, so earlier companion ads
                            // shift later insertion points.
                            items.add(countMatchingPages(it.index, items), companionAd)
                        } else {
                            items.add(companionAd)
                        }
                    }
                }
            }
        }

        return items
    }

    override fun getItem(): FeedItem? = feedItem

    /**
     * Calculate a pan offset for the item background.
     *
     * @param position The index of the current page.
     * @return A value between -1f and +1f used as pan amount for the background. If 0f, use the normal pan.
     */
    private fun computePanOffset(position: Float): Float {
        // Example: first 2, last 4. Position 1.25 gives clamp(0.75) = 0.75 and position 4.5 gives
        // clamp(-0.5) = -0.5, while positions from 2 to 4 give 0. When no multi-page item has set
        // them, both bounds stay -1, so any position of 0 or more gives -1.
        var panOffset = 0f
        if (position < firstIndexOfItem) {
            // before the first item
            panOffset = FileUtil.clamp(firstIndexOfItem - position, 0f, 1f)
        } else if (position > lastIndexOfItem) {
            // after the last item
            panOffset = FileUtil.clamp(lastIndexOfItem - position, -1f, 0f)
        }
        return panOffset
    }

    override fun isPannable(): Boolean = false

    /**
     * The first matching case decides the page type: a hidden item gets a flagged placeholder, a
     * plain or uncustomized item gets a standard section item view, and any other item gets a
     * CarouselPageView. Ad pages, where item is null, get a native ad view.
     */
    override fun createItemView(storyBoardCarouselItem: CarouselItem, index: Int, recycleView: View?, parent: ViewGroup): View {
        val feedItem = storyBoardCarouselItem.item
        val itemIndex = storyBoardCarouselItem.index
        val ad = storyBoardCarouselItem.ad

        // A CarouselItem holds either an item or an ad, so a null item means this is an ad page.
        if (feedItem != null) {
            // Hidden state is checked again here because an item can become hidden after bind, and
            // feedback events trigger a carousel refresh.
            if (FlipboardManager.instance.user.isItemHidden(feedItem, false)) {
                val holder = PlaceholderItemView(context, this, R.layout.layout_flagged_item)
                (holder.view.findViewById<View>(R.id.flag_text) as FLTextIntf).setText(resources.getString(R.string.flagged_item_text))
                holder.view.setOnClickListener(storyBoardClickListener)

                return holder.view
            }

            // Use the multi-page item's image as the panning background.
            if (feedItem.isMultiPage && itemIndex == 0) {
                // Only the page with index 0 sets the image, so later pages of the span reuse the
                // background without reloading it.
                panningBackgroundImageView.setImage(feedItem.image)
            }

            if (!feedItem.isMultiPage &&
                    (!feedItem.isImage || !isNotEmptyCollection(feedItem.overlayCustomizations))) {
                val sbItemView = SectionViewAdapter.createItemView(LayoutInflater.from(context), parent,
                        section, null, feedItem, false, storyBoardViewFlags, true, false,
                        storyBoardClickListener, reuseShim = false, tracker = sectionViewUsageTracker)
                        .apply {
                            bind(parentSection, section, feedItem)
                            view.setOnClickListener(storyBoardClickListener)
                            setActionClickListener(0, View.OnClickListener {
                                openSectionFromStory(feedItem, this@StoryBoardView, this, it)
                            })

                            // Content is pushed below the carousel header, which overlays the top
                            // of each page.
                            setContentTopPadding(carouselView.headerHeight)
                        }

                return sbItemView.view
            }

            return CarouselPageView(context).apply {
                // The page gets the height left under the header, taken from the parent's current
                // measured height.
                setLayoutBounds(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                setIndex(itemIndex)
                bind(parentSection, section, feedItem)
            }
        } else {
            var adView = View.inflate(context, R.layout.carousel_native_ad_item, null) as AdItemView
            // The asset is picked for this view's current width and height.
            val adAsset = ad?.getBestAssetToDisplay(width, height, false)
            adView.bindAd(section, AdManager3.AdSlot(ad, adAsset))
            adView.bind(parentSection, section, ad?.item)

            return adView
        }
    }

    override fun getItemViewType(item: CarouselItem, index: Int): Int = 0

    override fun getView(): StoryBoardView = this

    override fun setTopMargin(headerHeight: Int): Boolean {
        return false
    }

    fun loadVerificationScripts() {
        feedItem?.flintAd?.vendor_verification_scripts?.let {
            viewabilityVerifier = ViewabilityTracker.create(this, context, it)
        }
    }

    /**
     * Becoming visible starts the timer, logs the current page, resumes panning and begins
     * counting ad impressions. Becoming hidden logs dwell time, displayed item count and
     * impressions, then undoes that state. Page work is skipped until a page has been selected,
     * but the viewability session below always runs.
     */
    override fun onVisibilityChanged(flipping: Boolean): Boolean {
        val item = feedItem
        if (currentPageIndex >= 0) {
            val currentPageView: View? = carouselView.getViewAt(currentPageIndex)

            if (flipping) {
                visibleStartTime = SystemClock.elapsedRealtime()

                trackPageView(currentPageIndex)

                if (currentPageView is CarouselPageView) {
                    panningBackgroundImageView.startPanning()
                }

                if (currentPageView is CarouselItemView) {
                    currentPageView.setCarouselPageActive(true)
                }

                impressionCount.set(0)

                // Each match with this group's ad adds one to impressionCount. The subscription is
                // disposed on hide, so only impressions seen while visible are counted.
                pageViewSubscription = AdManager3.seenAds.asObservable().doOnNext {
                    if (it === feedItem?.flintAd) {
                        impressionCount.incrementAndGet()
                    }
                }.subscribe()
            } else {
                if (item != null) {
                    val viewedUrls = item.metricValues?.viewed

                    if (viewedUrls != null && visibleStartTime > 0) {
                        AdManager3.logAdLoadMetric(
                                viewedUrls,
                                SystemClock.elapsedRealtime() - visibleStartTime,
                                displayedItems.size,
                                impressionCount.get().takeIf { it != 0 },
                                false
                        )
                    }

                    visibleStartTime = -1L

                    if (currentPageView is CarouselPageView) {
                        panningBackgroundImageView.stopPanning()
                    }

                    if (currentPageView is CarouselItemView) {
                        currentPageView.setCarouselPageActive(false)
                    }

                    pageViewSubscription?.dispose()
                    pageViewSubscription = null

                    displayedItems.clear()
                }
            }
        }

        if (flipping) {
            viewabilityVerifier?.let {
                it.startSession()
                it.recordImpression()
            }
        } else {
            // The finished tracker is replaced by a fresh one, so the next visible stretch starts
            // a new session.
            viewabilityVerifier?.finishSession()
            loadVerificationScripts()
        }

        return flipping
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Panning stops as soon as a flip starts, before this view's visibility callback fires.
        FlipEventBus.events().filter {
            it.state == FlipEventBus.FlipState.FLIP_STARTED
        }
                .subscribeOnMainThread()
                .doOnNext {
                    panningBackgroundImageView.stopPanning()
                }
                .bindTo2(this)
                .subscribe()

        // A refresh rebuilds the pages through createItemView, which re-checks the hidden state of
        // each item.
        FlipboardManager.instance.user.feedbackEvents.asObservable().bindTo2(this).subscribe {
            carouselView.refresh(true)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Example: offsets of 120 then 200 pixels give a delta of 80, which panBy applies while
        // the background is not offset.
        val scrollDeltaPixels = positionOffsetPixels - lastScrollPosition
        val panOffset = computePanOffset(position + positionOffset)

        panningBackgroundImageView.stopPanning()
        // A nonzero pan offset slides the whole background by that fraction of the view width as
        // the swipe leaves the multi-page span.
        panningBackgroundImageView.translationX = measuredWidth * panOffset

        if (panOffset == 0f) {
            if (positionOffsetPixels == 0) {
                // Settled on a page, start panning again.
                panningBackgroundImageView.startPanning()
            } else {
                // Mid-swipe, move the image by the scrolled distance.
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.panBy(scrollDeltaPixels)
            }
        }

        // Reset to 0 when a page settles, so the next swipe measures its delta from zero.
        lastScrollPosition = positionOffsetPixels
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * A swipe to another story item switches the active page, logs a page view and swipe event,
     * and notifies the host. A swipe between pages of the same multi-page item only switches the
     * active page. The ad impression check and the update of currentPageIndex happen for every
     * selection.
     */
    override fun onPageSelected(position: Int) {
        if (carouselView.viewCount > 0 && currentPageIndex >= 0) {
            val currentPageView = carouselView.getViewAt(currentPageIndex)
            val nextPageView = carouselView.getViewAt(position)

            // Items are compared by reference, so pages of one multi-page item, which share the
            // same FeedItem, count as the same item.
            if (position != currentPageIndex &&
                    carouselItems[currentPageIndex].item !== carouselItems[position].item ) {
                (nextPageView as? CarouselItemView)?.setCarouselPageActive(true)
                (currentPageView as? CarouselItemView)?.setCarouselPageActive(false)
                trackPageView(position)

                val swipeEvent = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general).apply {
                    set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    set(UsageEvent.CommonEventData.nav_from, feedItem?.findAdditionalUsage()?.get("franchise_source"))
                    set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                    set(UsageEvent.CommonEventData.page_num, position)
                }
                swipeEvent.submit()

                onHorizontalPageChange()
            } else if (position != currentPageIndex) {
                // Moving between pages of the same item.
                (currentPageView as? CarouselPageView)?.setCarouselPageActive(false)
                (nextPageView as? CarouselPageView)?.setCarouselPageActive(true)
            }

            // This runs after any page change, even between pages of one item.
            trackAdImpression(position)
        }

        // Updated even when the checks above were skipped, which is how the first selection moves
        // the index off -1.
        currentPageIndex = position
    }

    private fun trackAdImpression(position: Int) {
        carouselItems[position].ad?.let {
            // Nothing is logged when the ad has no impression value or is already marked as
            // logged.
            if (it.impressionValue != null && !it.impressionLogged) {
                AdManager3.logImpression(it.impressionValue, AdManager3.AdEvent2.IMPRESSION, it.impression_tracking_urls, false, it, null)
            }
        }
    }

    private fun trackPageView(position: Int) {
        val itemIndex = carouselItems[position].index
        val feedItem = carouselItems[position].item

        // Ad pages, and the later pages of a multi-page item whose index is past itemIndex, are
        // not logged as page views.
        if (feedItem == null || itemIndex != this.itemIndex) {
            return
        }

        val parentGroup = feedItem.parentGroup

        if (parentGroup != null) {
            sectionViewUsageTracker?.let {
                val childItems = listOf(feedItem)
                it.setChildItems(childItems, parentGroup, section, "story_board")
            }
        }

        // An album logs each of its children, while any other item logs only itself.
        if (feedItem.isAlbum) {
            feedItem.items?.let {
                it.forEach {
                    trackItemViewed(it)
                }
            }
        } else {
            trackItemViewed(feedItem)
        }
    }

    private fun trackItemViewed(feedItem: FeedItem) {
        // Items without a display metric are neither logged nor counted.
        feedItem.metricValues?.display?.let {
            AdManager3.logAdMetricDefault(it, null, false, false)

            // The list check keeps each item counted once per visible stretch.
            if (!displayedItems.contains(feedItem)) {
                displayedItems.add(feedItem)
            }
        }
    }

    /**
     * One carousel page. Its constructors set exactly one of item and ad, and index is the page's
     * position within a multi-page span.
     */
    class CarouselItem {
        val ad: Ad?
        val item: FeedItem?
        val index: Int

        constructor(item: FeedItem, index: Int) {
            this.item = item
            this.ad = null
            this.index = index
        }

        constructor(ad: Ad, index: Int) {
            this.item = null
            this.ad = ad
            this.index = index
        }
    }

    companion object {

        /**
         * The author section link is used before the topic link, and its title is passed on.
         * storyBoardView is the inner item view that was tapped, while storyBoard supplies the
         * activity and section.
         */
        private fun openSectionFromStory(item: FeedItem, storyBoard: StoryBoardView, storyBoardView: ItemView, view: View) {
            val link = item.authorSectionLink ?: item.topicSectionLink
            SocialActions.openItemSection(storyBoard.getActivity(), storyBoardView.view, storyBoard.section, item, "layout", link?.title)
        }
    }
}
