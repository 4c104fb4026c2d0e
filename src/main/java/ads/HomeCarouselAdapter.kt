/*
 * Pages a ViewPager through a home carousel: the user's cover stories section at index 0, one page
 * per given section, then a board-creator page last. setSections rebuilds the page list and
 * notifies the pager, which calls getItemPosition to match each live page view to its new index by
 * section remote id; instantiateItem and destroyItem then build or tear down QuaraVanView and
 * BoardCreatorView content. Scroll callbacks drive the sliding title strip and the creator page's
 * slide offset. Section refresh requests made before the first non-empty setSections are held
 * until it arrives, and all page content is destroyed when the activity is destroyed.
 */
package ads

import actions.CrashLogger
import actions.SectionSettings
import actions.bindToActivity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.common.getBooleanAttribute
import app.common.observeOnMainThread
import experiments.Experiments as ExperimentManager
import app.lifecycle.LifecycleEvent
import app.lifecycle.lifecycleEvents
import app.onboarding.NglExperiment
import app.resources.R.attr as ColorRes
import app.resources.R.dimen as DimenRes
import app.resources.R.string as StringRes
import app.quaravan.QuaraVanView
import flipboard.activities.FlipboardActivity
import flipboard.gui.ViewBindings
import flipboard.gui.board.SlidingTitleLayout
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Acts as the pager's adapter, as its page-change listener (registered in init) and as the element
 * source for the sliding title strip.
 */
class HomeCarouselAdapter(
    private val activity: FlipboardActivity,
    private val model: SectionSettings,
    private val viewPager: ViewPager,
    private val slidingTitleLayout: SlidingTitleLayout,
    private val onScrollPositionChanged: (Float) -> Unit,
    private val onCreateBoardClickListener: (TopicInfo?) -> Unit,
    private val onFlipOpenStateChanged: (Boolean) -> Unit
) : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleLayout.ElementsHost {
    /**
     * The getters defer to lazies declared further down, so reading them is safe once construction
     * is done; their sum is the refresh trigger offset given to each section page.
     */
    private val paddingTop: Int
        get() = paddingTopLazy.value

    private val paddingBottom: Int
        get() = paddingBottomLazy.value
    /**
     * Changed only by onPageSelected; it starts at 0, the cover stories page.
     */
    var currentPosition: Int = 0
        private set
    /**
     * Despite its name, holds only the creator page's view: set when that page is instantiated and
     * cleared when it is destroyed.
     */
    private var currentPageHolder: BoardCreatorView? = null
    /**
     * Page position paired with the bundle to restore there; instantiateItem consumes it once, at
     * that position only.
     */
    private var savedState: Pair<Int, Bundle?>? = null
    /**
     * Becomes true only after a setSections call with at least one section; until then refresh
     * requests are deferred through pendingRefresh.
     */
    private var adapterReady = false
    private var pendingRefresh = false
    private var pages: List<ListItem> = listOf()
    private var sectionRemoteIds: List<String> = listOf() // Used for sectionTitleBus subscription
    private val paddingTopLazy = ViewBindings.lazyDimen(activity, DimenRes.first_line_top_offset_with_pager_indicator)
    private val paddingBottomLazy = ViewBindings.lazyDimen(activity, DimenRes.bottom_navigation_bar_height)
    private var flipOpen = false

    /**
     * Collects the sections of section pages whose content is instantiated and active and that are
     * stale; for example, a section last updated 20 minutes ago is 1,200,000 ms old, above
     * 900,000, so it is refreshed.
     */
    private fun refreshSections() {
        val sections = pages
            .asSequence()
            .mapNotNull { (it as? ListItem.SectionItem)?.detail } // The page content held by each section item (if any)
            .filter { it.isActive }
            .mapNotNull { it.section }
            .filter { System.currentTimeMillis() - it.lastUpdate > 900000L } // Skip sections updated within the last 15 minutes
            .toList()
        if (sections.isNotEmpty()) {
            // Posted to the pager's queue so the refresh runs after the caller returns rather than
            // inside it.
            viewPager.post { FeedSectionUpdater.refreshSections(sections, true, false) }
        }
    }

    /**
     * Null for an out-of-range position, for the creator page, or for a section page whose view is
     * not instantiated.
     */
    fun getContentAt(position: Int): UndoableFeedPage? = (pages.getOrNull(position) as? ListItem.SectionItem)?.detail

    fun isFlipOpen(): Boolean {
        return flipOpen
    }

    /**
     * True only for the last index, which is the creator page.
     */
    fun isCurrentPage(position: Int): Boolean {
        return position == lastIndex
    }

    /**
     * Calls onDestroy on every instantiated page but leaves each detail reference in place.
     */
    fun destroyAllContent() {
        pages.forEach { (it as? ListItem.SectionItem)?.apply { detail?.onDestroy() } }
    }

    fun requestSectionRefresh() {
        if (adapterReady) {
            refreshSections()
        } else {
            pendingRefresh = true
        }
    }

    /**
     * Pages instantiated later at the current position pick this state up in instantiateItem.
     */
    fun setFlipOpen(isFlipOpen: Boolean) {
        flipOpen = isFlipOpen
        getContentAt(currentPosition)?.setLoadingState(isFlipOpen, false)
    }

    fun setSections(sectionList: List<Section>) {
        carouselLog.v { "[setFavorites] ${sectionList.map { it.displayTitle }}" }
        // Index 0 always holds the user's cover stories section.
        val newPages = ArrayList<ListItem>(sectionList.size + 3)
        newPages += ListItem.SectionItem(0, FlipboardManager.instance.user.coverStories)
        // Using the list size as the value numbers pages consecutively: with two sections they get
        // 1 and 2 and the creator gets 3.
        sectionList.forEach { newPages += ListItem.SectionItem(newPages.size, it) }

        // Only title events for these ids reach the title strip through the subscription in init.
        sectionRemoteIds = sectionList.map { it.remoteId }
        newPages += ListItem.CreatorItem(newPages.size)
        pages = newPages
        carouselLog.v { "               -> $newPages" }
        // Makes the title strip re-read titles, avatars and logos for the new page list.
        slidingTitleLayout.setElements(this)
        notifyDataSetChanged()
        // An empty list, as init passes, neither runs a pending refresh nor marks the adapter
        // ready.
        if (sectionList.isNotEmpty()) {
            if (pendingRefresh) {
                pendingRefresh = false
                refreshSections()
            }
            adapterReady = true
        }
    }

    fun setSavedState(state: Pair<Int, Bundle?>?) {
        savedState = state
    }

    override fun getCount(): Int = pages.size

    /**
     * Called by the pager for each live page view after notifyDataSetChanged; the view's tag is
     * the ListItem it was built for.
     */
    override fun getItemPosition(obj: Any): Int {
        val tag = (obj as View).tag as ListItem
        return when (tag) {
            is ListItem.CreatorItem -> {
                // The creator page follows the new last index; if it was at 3 and five sections
                // now exist, count is 7, so it moves to 6 and its tag is updated.
                val lastIndex = this.lastIndex
                if (tag.value != lastIndex) {
                    carouselLog.v { "[getItemPosition] $tag : ${tag.value} -> $lastIndex" }
                    tag.value = lastIndex
                    lastIndex
                } else {
                    carouselLog.v { "[getItemPosition] $tag : UNCHANGED" }
                    POSITION_UNCHANGED
                }
            }
            is ListItem.SectionItem -> {
                // Looked up by remote id without crash logging; -2 means the section is gone, so
                // POSITION_NONE makes the pager destroy the view.
                val index = indexOfSection(tag.section.remoteId, false)
                if (index == -2) {
                    carouselLog.v { "[getItemPosition] $tag : REMOVED" }
                    POSITION_NONE
                } else {
                    val detail = tag.detail
                    // A view is discarded when it has no content or was built under a different
                    // NGL setting than the current one, so it gets rebuilt.
                    if (detail == null || detail.nglSetting != NglExperiment.shouldStartInNgl()) {
                        carouselLog.v { "[getItemPosition] $tag : REMOVED (disposing page view because NGL setting was modified)" }
                        return POSITION_NONE
                    }
                    // setSections creates fresh items without content, so the live content is
                    // handed to the item now at that index for getContentAt and related lookups.
                    val currentItem = pages[index] as ListItem.SectionItem
                    if (currentItem !== tag) {
                        currentItem.detail = tag.detail
                    }
                    // The stored value is what destroyItem compares with currentPosition.
                    if (tag.value != index) {
                        carouselLog.v { "[getItemPosition] $tag : ${tag.value} -> $index" }
                        tag.value = index
                        index
                    } else {
                        carouselLog.v { "[getItemPosition] $tag : UNCHANGED" }
                        POSITION_UNCHANGED
                    }
                }
            }
        }
    }

    /**
     * Each page object is its view, as instantiateItem returns the view itself.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = pages[position]
        val view: View = when (item) {
            is ListItem.CreatorItem -> {
                val creatorView = BoardCreatorView(
                    activity,
                    onCreateBoardClickListener
                )
                // The frame carries the item as its tag so getItemPosition and destroyItem can
                // identify the creator page.
                val frame = FrameLayout(container.context).also { newView ->
                    newView.tag = item
                    newView.addView(creatorView.contentView)
                    container.addView(newView)
                }
                currentPageHolder = creatorView
                frame
            }
            is ListItem.SectionItem -> {
                // Saved state applies only when its position matches this one, and it is cleared
                // on use so no later page restores it again.
                val stateForThisPosition = savedState?.let {
                    if (it.first != position) null else it
                }?.also {
                    setSavedState(null)
                }?.second
                val itemHolder = QuaraVanView(
                    activity,
                    model,
                    item.section,
                    "home_carousel",
                    showSubsections = false,
                    useTabs = true,
                    refreshTriggerOffset = paddingTop + paddingBottom,
                    selectPageOnOpen = false,
                    pageChangeListener = onFlipOpenStateChanged
                )
                itemHolder.restoreState(stateForThisPosition)
                // Recording the content makes the page visible to getContentAt, setFlipOpen and
                // destroyItem.
                item.detail = itemHolder
                val sectionView = itemHolder.getContentView().also { it.tag = item }
                container.addView(sectionView)
                // Only the page at the current position receives the flip-open state when it is
                // created.
                if (position == currentPosition) {
                    itemHolder.setLoadingState(isFlipOpen(), false)
                }
                sectionView
            }
        }
        carouselLog.v { "[instantiateItem] $item : NEW (added at $position)" }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        view.clearAnimation()
        container.removeView(view)
        val tag = view.tag
        carouselLog.v { "[destroyItem] $tag : DESTROYED (was at $position)" }
        if (tag is ListItem.CreatorItem) {
            currentPageHolder = null
        } else if (tag is ListItem.SectionItem) {
            // When the current section page goes away, flip state is reported closed and the
            // activity's flip view is cleared.
            if (tag.value == currentPosition) {
                onFlipOpenStateChanged(false)
                activity.setFlipView(null)
            }
            // The content is destroyed and dropped, so the item no longer counts as instantiated.
            tag.detail?.onDestroy()
            tag.detail = null
        }
        // Drops child views still animating out after removal.
        container.clearDisappearingChildren()
    }

    /**
     * Title tracking only moves between the last section page and the creator page: with 5 pages
     * the bound is 3, so position 3 at offset 0.25 gives 0.25, while position 2 at offset 0.9
     * gives 2.9 and 0.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val progress = position + positionOffset
        val trackableFeedUpperBound = (lastIndex - 1f)
        val trackableProgress = if (progress > trackableFeedUpperBound) progress - trackableFeedUpperBound else 0f
        // Without a creator view, text keeps scale 1 and offset 0.
        val magSmall = currentPageHolder?.textScaleRatio ?: 1.0f
        val xOffset = currentPageHolder?.textOffset ?: 0f
        slidingTitleLayout.setScrollProgress(trackableProgress, magSmall, xOffset)
        onScrollPositionChanged(trackableProgress)
        // The same value as the tracked progress on the last stretch, clamped to 0..1: 3.25 + 1 -
        // 4 gives 0.25.
        val offset = (progress + 1f - lastIndex).coerceIn(0f, 1f)
        currentPageHolder?.updateSlideOffset(offset)
    }

    override fun onPageSelected(position: Int) {
        currentPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun getItemCount(): Int {
        return count
    }

    /**
     * Dynamic feeds show the author name or the today feed title; other sections show their title
     * upper-cased in the default locale, or an ellipsis when it is null.
     */
    override fun getTitle(position: Int): CharSequence {
        return when (val item = pages[position]) {
            is ListItem.SectionItem -> {
                val section = item.section
                if (section.isDynamicFeed) section.authorName ?: FlipboardManager.instance.appContext.getString(StringRes.today_feed_title) else section.displayTitle?.uppercase(
                    Locale.getDefault()
                ) ?: "…"
            }
            is ListItem.CreatorItem -> {
                val fmb = FlipboardManager.instance
                fmb.appContext.getString(
                    when {
                        // The creator title depends on the topic locale matching and, when it
                        // does, on the V3 new-content experiment.
                        fmb.isTopicLocaleMatch && ExperimentManager.isV3ExperimentNewContent -> StringRes.create_topic_title_v3
                        fmb.isTopicLocaleMatch -> StringRes.create_board_title_ngl
                        else -> StringRes.create_board_title
                    }
                )
            }
        }
    }

    override fun isCreatorPage(position: Int): Boolean {
        return isCurrentPage(position)
    }

    override fun isNglCreatorPage(position: Int): Boolean {
        return FlipboardManager.instance.isTopicLocaleMatch && isCurrentPage(position)
    }

    /**
     * The avatar and the logo are null for the creator page; the logo picks the light or dark
     * variant from the theme's use_light_logo attribute.
     */
    override fun getAvatar(position: Int): Image? =
        (pages[position] as? ListItem.SectionItem)?.section?.meta?.mastHeadAvatarLight

    override fun getLogo(position: Int): Image? = (pages[position] as? ListItem.SectionItem)
        ?.section
        ?.meta
        ?.let { if (activity.getBooleanAttribute(ColorRes.use_light_logo)) it.mastheadLogoLight else it.mastheadLogoDark }

    fun getPageTrackingName(position: Int): String {
        return when (pages[position]) {
            is ListItem.SectionItem -> "home_carousel_section"
            is ListItem.CreatorItem -> "home_carousel_board_creation"
        }
    }

    /**
     * At least 1 after init, since the page list then holds at least the cover stories and creator
     * pages.
     */
    val lastIndex: Int
        get() = count - 1

    fun getCurrentHolder(): BoardCreatorView? {
        return currentPageHolder
    }

    fun getCurrentFeedItems(): List<FeedItem>? {
        return getContentAt(currentPosition)?.feedItems
    }

    /**
     * Returns the first matching page, or -2 when none matches; by default the miss is logged with
     * the adapter's pages and the favorites data.
     */
    fun indexOfSection(sectionId: String, logUnknownRemoteId: Boolean = true): Int {
        val index = pages.indexOfFirst { (it as? ListItem.SectionItem)?.section?.matchesRemoteId(sectionId) == true }
        if (index != -1) {
            return index
        }
        if (logUnknownRemoteId) {
            CrashLogger.logException(
                RuntimeException("Section not found in Home Carousel"),
                "Looking for section: $sectionId,\nCurrent pages in adapter: $pages,\nCurrent pages in model: ${FavoritesManager.userData}"
            )
        }
        return -2
    }

    /**
     * Null for the creator page; an out-of-range index throws.
     */
    fun getSectionAt(index: Int): Section? {
        return (pages[index] as? ListItem.SectionItem)?.section
    }

    init {
        slidingTitleLayout.setPager(viewPager)
        // Keeps two pages on each side of the current one instantiated.
        viewPager.setOffscreenPageLimit(2)
        viewPager.addOnPageChangeListener(this)
        // Starts with only the cover stories and creator pages, without marking the adapter ready.
        setSections(emptyList())
        // Title changes for shown sections re-set the strip's elements, debounced by 200 ms so a
        // burst of changes triggers one update, bound to the activity.
        sectionTitleBus.events()
            .filter { section -> sectionRemoteIds.contains(section.remoteid) }
            .debounce(200, TimeUnit.MILLISECONDS)
            .observeOnMainThread()
            .doOnNext { slidingTitleLayout.setElements(this@HomeCarouselAdapter) }
            .bindToActivity(activity)
            .subscribe()
        // Destroys all page content when the activity reports DESTROY.
        activity.lifecycleEvents()
            .filter { it == LifecycleEvent.DESTROY }
            .doOnNext { destroyAllContent() }
            .subscribe()
    }
}
