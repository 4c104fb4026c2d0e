/*
 * Lays out one page of a section feed: a header holding a toolbar, item views placed by the
 * fractional areas of the group's template, and a footer. Callers add item views through
 * addItemViewHolder; when the template's item count is reached, the footer is set up and the
 * header is brought to the front. onMeasure sizes the header, then the items (twice when several
 * share an image-right layout), then the footer, and onLayout places them using the same areas and
 * the isNarrowLayout flag that onMeasure set. setActive, onStarted and onStopped drive item
 * reporting, ad metrics and viewability sessions. Event streams subscribed on attach swap hidden
 * items for label cards and back, and refresh the toolbar's follow state.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.collection.ArrayMap
import actions.CrashLogger
import actions.ElapsedTimer
import actions.FeedTextUtils
import actions.AppNavigator
import actions.SocialActions
import actions.bindTo
import actions.getActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.DetailView
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.FeedItemCardView2
import flipboard.gui.section.item.ImageTextItemView
import flipboard.gui.section.item.ItemView
import flipboard.gui.section.item.PageboxItemView
import flipboard.gui.section.item.TrackedItemView
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.ValidSectionLink
import flipboard.service.AdManager3
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import flipboard.util.FlipboardUtil
import flipboard.util.ImageLoader
import app.ads.ViewabilityTracker
import app.common.ObjectPool
import app.common.subscribeOnIo
import app.common.ColorUtils
import app.common.getColorCompat
import app.common.getThemeValue as getThemeColor
import app.common.observeOnMainThread
import ads.AdImpressionTarget
import observers.ObserverAdapter
import app.resources.R.layout as ResourceIdsK
import app.resources.R.string as StringRes
import app.resources.R.attr as ColorRes
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import app.resources.R.menu as MenuRes
import app.quaravan.QuaraVanView
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Descendants of this class should call [addItemViewHolder] to add items to a page.
 */
open class SectionPageView(context: Context, val group: Group, val section: Section, private val parentSection: Section?, private val listener: ItemDisplayListener?, private val navFrom: String) : ViewGroup(context), DetailView, AdImpressionTarget, ElapsedTimer.TimerListener {
    /**
     * Its area list is indexed in parallel with itemViewHolders and items, so area i, holder i and
     * items[i] must describe the same card.
     */
    val template: SectionPageTemplate
    /**
     * Measuring and padding read items[i] for holder i, so holders must be added in item order.
     */
    val items: List<FeedItem>
    /**
     * Holders in the order they were added, capped at template.numberOfItems. A slot may hold a
     * hider card in place of the original holder.
     */
    private val itemViewHolders: ArrayList<ItemView>
    /**
     * Maps each original holder to the hider card that replaced it, so unhideItemsForDomain can
     * find the hider and swap the original back.
     */
    private val hiddenViewHolders: HashMap<ItemView, FeedItemCardView2>

    /**
     * Added as the first child in init, before the header and every item view.
     */
    private val footerView: SectionFooterView

    /**
     * Stays null when the group hides its header; every use checks for null, and setupToolbar does
     * nothing without it.
     */
    var headerView: SectionHeaderView? = null

    /**
     * When true, setupToolbar always hides the toolbar divider.
     */
    var alwaysHideSeperator: Boolean = false
    /**
     * Set by setHeaderTinted and setHeaderBackground; setupToolbar treats a true value as a tinted
     * header.
     */
    private var headerBackground: Boolean = false
    /**
     * Read by setupToolbar so that toolbars set up after hideTitle also keep the title hidden.
     */
    private var titleHidden: Boolean = false

    val mgr = FlipboardManager.requireInstance()

    /**
     * Built with this page as its listener. setActive passes the page's visibility to it, and this
     * class overrides onStarted and onStopped.
     */
    private val pageEventHandler = ElapsedTimer(this)

    /**
     * Rebuilt on each setActive(true) for pages that allow paging, with list items expanded into
     * the items they refer to; onStopped reports its size.
     */
    private var itemsOnPage: ArrayList<FeedItem> = ArrayList()

    /**
     * Incremented from the seen-ads stream callback and reset in onStarted.
     */
    private val impressionCount = AtomicInteger(0)

    /**
     * The seen-ads subscription opened in onStarted and disposed in onStopped.
     */
    private var adRequestDisposable: Disposable? = null

    /**
     * Stays null unless the group carries verification data, in which case the start and finish
     * calls are skipped.
     */
    private var openMeasurementSession: ViewabilityTracker? = null

    /**
     * Recomputed on every onMeasure as width < height left for items; it selects the template area
     * set used by measuring, layout and drawScores.
     */
    private var isNarrowLayout: Boolean = false
    /**
     * Computed near the end of setupToolbar and read by updateToolbarFollow to choose between the
     * follow and personalize buttons.
     */
    private var isFollowable: Boolean = false
    /**
     * These page-kind flags are set by the setup and setter methods below and choose the header
     * branch and padding rules, so set them before setupToolbar or refreshItemViews runs.
     */
    private var isHeaderOnly: Boolean = false
    private var isProfilePage: Boolean = false
    private var isTopicPage: Boolean = false
    private var isImagePage: Boolean = false
    private var isVideoPage: Boolean = false
    private var isAudioPage: Boolean = false
    private var isSectionTilePage: Boolean = false
    private var isFullHeaderLayout: Boolean = false
    /**
     * When true, areas in the top row (y == 0) start at the page top behind the header, and
     * measuring adds the header height to them.
     */
    var fullBleed: Boolean = false

    /**
     * The property already generates a JVM setter named setFullBleed(Boolean), so this function
     * needs a different JVM name to compile.
     */
    @JvmName("setFullBleedValue")
    fun setFullBleed(value: Boolean) { fullBleed = value }
    /**
     * In phone mode, zeroes the first holder's left, right and bottom padding while keeping its
     * top padding.
     */
    var fullMargin: Boolean = false
    /**
     * The gradient header background is applied only while this is true; any explicit background
     * call turns it off.
     */
    private var useDefaultHeaderBackground: Boolean = true

    /**
     * Set in setupToolbar when the group's first item is a section cover; it picks the source
     * label sent with a report.
     */
    private var sectionCoverFirst: Boolean = false

    /**
     * Its measuredChildHeight is taken out of the item area in both measure and layout, and it is
     * drawn over the page during flips.
     */
    var scrubber: SectionScrubber? = null

    /**
     * drawScores runs only while this log is enabled.
     */
    var layouts: FlipLog = FlipLog.create("layouts")
    // Allows temporarily turning on score drawing
    private val scorePaint: Paint? = null

    /**
     * Handles only the report item. For other items it returns false, so other registered
     * listeners can handle them.
     */
    private val toolbarMenuListener = Toolbar.OnMenuItemClickListener { item ->
        if (item.itemId == IdRes.menu_report) {
            // For example, on a page whose first item is a section cover the report is sent as
            // "magazine_header"; otherwise it is sent as "layout_nav_bar".
            SocialActions.reportSection(getActivity(), section, if (sectionCoverFirst) "magazine_header" else "layout_nav_bar")
            true
        } else {
            false
        }
    }

    /**
     * Child order after init is footer (0) then header (1). Item views added later come after
     * them, and getChildDrawingOrder reorders them for drawing.
     */
    init {
        this.template = this.group.template
        this.items = this.group.items
        itemViewHolders = ArrayList()
        hiddenViewHolders = HashMap()
        // Clears the ViewGroup default flag so that this view's own draw pass runs.
        this.setWillNotDraw(false)

        footerView = SectionFooterView(context)
        addView(footerView)

        if (!group.hideHeader) {
            val header = SectionHeaderView(getContext())
            headerView = header
            addView(header)
        }

        // Without this flag, getChildDrawingOrder is never consulted and children draw in index
        // order.
        setChildrenDrawingOrderEnabled(true)
    }

    /**
     * Reports no internal sub-pages: index and count are fixed at 0, and the two setters below
     * ignore their arguments.
     */
    override fun getCurrentPage(): Int {
        return 0
    }

    override fun getPageCount(): Int {
        return 0
    }

    override fun setCurrentPage(page: Int) {}

    override fun setNextViewIndex(next: Int) {}

    /**
     * Renders the whole page into the flip canvas and then overlays the scrubber at the
     * container's flip progress. The parent must be a FlippingContainer, or the cast throws
     * ClassCastException.
     */
    override fun drawPage(canvas: Canvas, pageIndex: Int) {
        draw(canvas)
        val container = parent as FlippingContainer
        scrubber?.drawFlipping(canvas, container.flipProgress)
    }

    /**
     * Indicate whether this SectionPageView is visible (even partially)
     * on the screen.
     * @param active Whether this page is active
     * @return Whether the page actually paid attention to the request
     */
    override fun setActive(active: Boolean): Boolean {
        // The timer receives every visibility change, including deactivation, before any of the
        // activation-only work below.
        pageEventHandler.setVisible(active)

        // Subclasses that return false from isPagingEnabled skip item reporting and ad display
        // metrics, so itemsOnPage keeps its previous contents.
        if (active && this.isPagingEnabled()) {
            // List items contribute the items they refer to. For example, [a, L] where L refers to
            // [b, c] yields [a, b, c]; a list with null references adds nothing.
            itemsOnPage = ArrayList(items.size)
            for (item in items) {
                when {
                    item.isType("list") -> item.referredByItems?.let {
                        itemsOnPage.addAll(it)
                    }
                    else -> itemsOnPage.add(item)
                }
            }
            // The zip pairs holders with items by position, and its length is the shorter of the
            // two. Holders are added in the same order as items, so each holder gets its own item;
            // a list item's holder is then paired with each item the list refers to.
            Observable.just((itemViewHolders zip items).flatMap { (holder, item) ->
                if (item.isType("list")) item.referredByItems.orEmpty().map { holder to it } else listOf(holder to item)
            })
                    .subscribeOnIo().observeOnMainThread()
                    .doOnNext { reportLaidOutItems(it) }
                    .subscribe(ObserverAdapter())

            // register impression
            itemsOnPage.mapNotNull { it.metricValues?.display ?: it.refersTo?.metricValues?.display }
                    .forEach {
                        // Each item on the page uses its own display metric, or else its
                        // referenced item's; items with neither are dropped by mapNotNull. This
                        // runs on every qualifying activation.
                        AdManager3.logAdMetricDefault(it, null, false, false)
                    }
        }

        // Pagebox usage is logged on each activation whether or not paging is enabled.
        if (active && group.isPageboxUsed) {
            logPageboxUsage()
        }
        // Returns the requested state unchanged, so the caller is always told the request was
        // honoured.
        return active
    }

    /**
     * The impression count is reset on every entry. It counts only impressions for the flintAd of
     * the group's first item, and onStopped reports it.
     */
    override fun onStarted() {
        impressionCount.set(0)
        // The first item is looked up again at each event, and the comparison is by identity, so
        // only that exact flintAd object counts.
        adRequestDisposable = AdManager3.seenAds.events()
                .doOnNext { ad ->
                    val item = group.items.firstOrNull()
                    if (ad === item?.flintAd) {
                        impressionCount.incrementAndGet()
                    }
                }.subscribe()

        // The franchise header ad's impression is logged on each start, and only for DFP native
        // custom template ads; this page is passed as the impression target.
        group.franchiseMeta?.item?.flintAd?.let { adItem ->
            if (adItem.item.dfpNativeCustomTemplateAd != null) {
                AdManager3.logImpression(adItem.impressionValue, AdManager3.AdEvent2.IMPRESSION,
                        adItem.impression_tracking_urls, false, adItem, this)
            }
        }
        // Each start opens the current session and records an impression in it right away.
        openMeasurementSession?.let { session ->
            session.startSession()
            session.recordImpression()
        }
    }

    override fun onStopped(milliseconds: Long) {
        if (group.pageType != Group.PageType.AD) {
            // Reported only when the franchise ad has a viewed metric. It passes the elapsed
            // milliseconds, the items counted on the page and the impressions counted since
            // onStarted.
            group.franchiseMeta?.item?.flintAd?.metricValues?.viewed?.let {
                // This reads itemsOnPage, which stays empty until setActive(true) fills it on a
                // page that allows paging.
                AdManager3.logAdLoadMetric(it, milliseconds, itemsOnPage.size, impressionCount.get(), false)
            }
        }
        // Disposing stops the impression counting. Nulling the field makes a repeated stop skip
        // this step.
        adRequestDisposable?.dispose()
        adRequestDisposable = null

        openMeasurementSession?.finishSession()

        // Releases the franchise header's native ad at every stop.
        group.franchiseMeta?.item?.flintAd?.item?.dfpNativeCustomTemplateAd?.destroy()

        // A fresh viewability session is created after the previous one has finished, ready for
        // the next onStarted.
        updateOpenMeasurement()
    }

    /**
     * Replaces the session only when the group has verification data; otherwise the existing
     * session, if any, is left as it is. Called from refreshItemViews and onStopped.
     */
    fun updateOpenMeasurement() {
        group.openMeasurementVerification?.let {
            openMeasurementSession = ViewabilityTracker.create(this, context, it)
        }
    }

    /**
     * Get the view to be displayed when viewing this page's entry in the overlay.
     */
    override fun getView(): SectionPageView {
        return this
    }

    /**
     * Get whether this page can be paged to using panning inputs.
     * @return Whether panning inputs can change the page
     */
    open fun isPagingEnabled(): Boolean {
        return true
    }

    /**
     * Scans every holder, comparing items with equals. Each match is replaced by a hidden-item
     * card showing the string titleId at the same list position and child index, and the original
     * is kept in hiddenViewHolders. For example, holders [A, B, C] with B matching become [A, H,
     * C], with H in B's child slot.
     */
    private fun replaceItemWithLabel(item: FeedItem, titleId: Int) {
        for (i in itemViewHolders.indices) {
            val itemViewHolder = itemViewHolders[i]
            if (itemViewHolder.item != null && itemViewHolder.item == item) {
                val hiderView = FeedItemCardView2(context, ResourceIdsK.item_hidden)
                val titleView = hiderView.view.findViewById<View>(IdRes.item_hidden_title) as FLTextIntf
                val labelText = resources.getString(titleId)
                titleView.setText(labelText)
                // Removing and then inserting at i keeps the list size unchanged, so the index
                // loop stays valid and still visits the remaining holders.
                itemViewHolders.remove(itemViewHolder)
                itemViewHolders.add(i, hiderView)
                // The child index is read before removal so that the hider takes the same slot;
                // both are item-kind children, so the drawing order is unchanged.
                val index = indexOfChild(itemViewHolder.view)
                removeView(itemViewHolder.view)
                addView(hiderView.view, index)

                // Keyed by the original holder, which unhideItemsForDomain uses to find the
                // replacement.
                hiddenViewHolders.put(itemViewHolder, hiderView)
            }
        }
    }

    /**
     * Sends two reports from the same pairs. First, all items, with a sponsored storyboard
     * replaced by the item it refers to when there is one. Second, only the items whose holder is
     * a TrackedItemView, as round-up items.
     */
    private fun reportLaidOutItems(itemAreas: List<Pair<ItemView, FeedItem>>) {
        listener?.let { displayListener ->
            val items = itemAreas.map {
                val item = it.second
                if (item.isSponsoredStoryboard()) item.refersTo ?: item else item
            }
            displayListener.updateVisibleItems(items, section, "layout")
        }
        listener?.let { displayListener ->
            itemAreas.filter { it.first is TrackedItemView }
                    .map { it.second }
                    .let {
                        displayListener.markRoundUpItems(it)
                    }
        }
    }

    /**
     * Measures the item views; called once all item view holders have been added.
     */
    private fun measureItemViews(width: Int, height: Int, viewHolders: List<ItemView>, commonWidth: Int) {
        // A commonWidth of 0 marks the first pass, which measures every holder. A non-zero value
        // marks the second pass, which remeasures only image-right holders and leaves the rest as
        // they are.
        val shouldCheckImageLayout = commonWidth != 0

        for (i in viewHolders.indices) {
            val itemViewHolder = viewHolders[i]
            // Assumes the template area list and items both have an entry for every holder index.
            val template = this.template.getAreas(isNarrowLayout)[i]
            val item = items[i]
            if (shouldCheckImageLayout && !isImageRightLayout(item, template, itemViewHolder.view)) continue

            // Area fractions scale the page size. For example, width 1080 and an area width of 0.5
            // give 540 px.
            var viewWidth = (width * template.getWidth(isNarrowLayout)).toInt()
            var viewHeight = (height * template.getHeight(isNarrowLayout)).toInt()
            var availableHeight = height

            // A top-row item on a full-bleed page grows by the header height and gets content top
            // padding of the same size. For example, with a header of 150 and items space of 1500,
            // an area height of 0.5 gives 750 + 150 = 900, with 1650 available.
            if (fullBleed && template.getY(isNarrowLayout) == 0f) {
                // shift the item down below the header and adjust its height
                val header = headerView
                if (header != null && header.visibility != View.GONE) {
                    viewHeight += header.measuredHeight
                    availableHeight = header.measuredHeight + height
                }
                itemViewHolder.setContentTopPadding(headerView?.measuredHeight ?: 0)
            }

            val viewLeft = (width * template.getX(isNarrowLayout)).toInt()
            val viewTop = (height * template.getY(isNarrowLayout)).toInt()
            // Clamps the size to what remains from the area's origin. For example, left 540 on a
            // 1080-wide page limits a 600 width to 540.
            viewWidth = Math.min(width - viewLeft, viewWidth)
            viewHeight = Math.min(availableHeight - viewTop, viewHeight)


            // Hider cards are recognised by their hidden-title view; other FeedItemCardView2
            // holders without that id are skipped.
            if (itemViewHolder is FeedItemCardView2) {
                val titleView = itemViewHolder.view.findViewById<TextView>(IdRes.item_hidden_title)
                if (titleView != null) adjustTitleSize(titleView, viewHeight)
            }

            // Hint we've already decided on the widths of the images
            if (shouldCheckImageLayout) {
                val viewHolder = itemViewHolder as ImageTextItemView
                // The cast holds because isImageRightLayout already required the view to be an
                // ImageTextItemView on this pass.
                viewHolder.commonImageWidth = commonWidth
            }

            // Both specs are EXACTLY, so each item view gets exactly its area size, whatever it
            // asks for.
            itemViewHolder.view.measure(
                    View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY))
        }
    }

    private fun adjustTitleSize(titleView: TextView, height: Int) {
        // If there is room for fewer than 2 lines, shrink to the smaller size.

        val params = titleView.getLayoutParams() as MarginLayoutParams

        // For example, height 100 with margins 10 and 10 leaves 80. A normal size of 48 needs 96
        // for two lines, so the small size is used. This applies only while the title shows the
        // item_hidden_text string.
        val layoutHeight = height - params.topMargin - params.bottomMargin
        val normalSize = getActivity().resources.getDimensionPixelSize(DimenRes.item_title_text_size)
        if (titleView.getText() == getResources().getText(StringRes.item_hidden_text) && normalSize * 2 > layoutHeight) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().resources.getDimensionPixelSize(DimenRes.item_title_text_size_small).toFloat())
        }
    }

    private fun isImageRightLayout(item: FeedItem?, template: SectionPageTemplate.Area, view: View): Boolean {
        // True only for an ImageTextItemView with the IMAGE_RIGHT layout in a full-width area, on
        // a page with more than one item, in a section that is not numbered.
        return item != null
                && view is ImageTextItemView
                && template.getWidth(isNarrowLayout) == 1.0f
                && items.size > 1
                && !section.meta.numbered
                && (view as ImageTextItemView).layout == ImageTextItemView.Layout.IMAGE_RIGHT
    }

    private fun logPageboxUsage() {
        // Returns without logging when the group has no pagebox or the pagebox has no hints.
        val pagebox = group.pagebox ?: return
        val pageboxHints = pagebox.pageboxHints ?: return
        val event = UsageEvent.Companion.create(
                UsageEvent.EventAction.pagebox_display,
                UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.display_style, pageboxHints.type)
                .set(UsageEvent.CommonEventData.page_num, pageboxHints.pageIndex)
                .set(UsageEvent.CommonEventData.type, pagebox.usageType)
        // The item count is added only when the pagebox has items, and it counts only the
        // displayable ones.
        pagebox.items?.let {
            val displayed = FlipboardUtil.getDisplayableItems(it)
            event.set(UsageEvent.CommonEventData.number_items, displayed.size)
        }
        event.submit()
    }

    /**
     * Matches are gathered first and swapped afterwards. Each original holder goes back into the
     * hider's list position and child index. Restored entries are removed from hiddenViewHolders.
     */
    private fun unhideItemsForDomain(friendlyDomain: String) {
        // Matches are collected before anything changes, because removing keys while iterating the
        // HashMap's key set would throw ConcurrentModificationException.
        val viewsCopiedFromHiders = ArrayList<ItemView>()
        for (item in hiddenViewHolders.keys) {
            // Compares against the source domain of each original holder's item, not the hider's.
            if (item.item.sourceDomain == friendlyDomain) {
                viewsCopiedFromHiders.add(item)
            }
        }
        for (item in viewsCopiedFromHiders) {
            val hider = hiddenViewHolders.get(item) ?: continue
            // The original is inserted at the hider's index, which pushes the hider one place
            // later, and then the hider is removed. For example, [A, H, C] becomes [A, B, H, C]
            // and then [A, B, C].
            val index = itemViewHolders.indexOf(hider)
            itemViewHolders.add(index, item)
            itemViewHolders.remove(hider)
            // The original view goes back into the hider's child slot.
            val hiderPosition = indexOfChild(hider.view)
            removeView(hider.view)
            addView(item.view, hiderPosition)
            hiddenViewHolders.remove(item)
        }
    }

    /**
     * Shows the follow button when the page is followable and the user is anonymous or the section
     * is not a personalizable topic. Otherwise it hides the follow button and shows personalize
     * for topics, or for customizable sections not yet customized. The personalize menu item is
     * visible only for topics. The user's stored copy of the section is preferred when one exists.
     */
    private fun updateToolbarFollow(toolbar: FLToolbar?, section: Section) {
        if (isFollowable) {
            val fm = FlipboardManager.requireInstance()
            if (fm.user.isAnonymous() || !section.isTopic() || !section.isPersonalizable()) {
                toolbar?.setupFollowButton(fm.user.findSection(section.remoteId) ?: section, navFrom)
                toolbar?.hidePersonalizeButton()
                toolbar?.setMenuItemVisible(IdRes.menu_personalize, false)
                return
            }
        }
        toolbar?.setFollowButtonVisibility(View.GONE)
        val currentSection = FlipboardManager.requireInstance().user.findSection(section.remoteId) ?: section
        if (currentSection.isTopic() || currentSection.isCustomizable() && !currentSection.isCustomized()) {
            toolbar?.setupPersonalizeButton(currentSection)
            toolbar?.setMenuItemVisible(IdRes.menu_personalize, currentSection.isTopic())
        } else {
            toolbar?.hidePersonalizeButton()
            toolbar?.setMenuItemVisible(IdRes.menu_personalize, false)
        }
    }

    private fun getReportUserVisibility(): Boolean {
        // The report-user item is offered only on profile sections that carry a user id.
        return section.isProfileSection() && section.profileUserId != null
    }

    /**
     * Hides the title on the toolbar installed now, if any; titleHidden makes setupToolbar hide it
     * on later toolbars too. The divider is hidden as well.
     */
    fun hideTitle() {
        titleHidden = true
        headerView?.toolbar?.titleView?.visibility = View.GONE
        alwaysHideSeperator = true
    }

    /**
     * Sets up a profile-style header. Call it before setupToolbar, which reads these flags to
     * choose the profile branch.
     */
    fun setupFullBleedHeader() {
        hideTitle()
        isFullHeaderLayout = true
        isProfilePage = true
        alwaysHideSeperator = true
        fullBleed = false
        setHeaderTinted(false)
    }

    /**
     * Turns off the default gradient and sets the page background to the tinted header color, or
     * to the theme page background when tinted is false. Returns its argument.
     */
    fun setHeaderTinted(tinted: Boolean): Boolean {
        headerBackground = tinted
        useDefaultHeaderBackground = false
        setBackgroundColor(if (tinted)
            context.getColorCompat(ColorRes2.header_tinted_background) else
            context.getThemeColor(ColorRes.page_background))
        return tinted
    }

    /**
     * Sets up a topic-style header; setupToolbar then forces the toolbar to be tinted.
     */
    fun setupSectionHeader() {
        hideTitle()
        isFullHeaderLayout = true
        isTopicPage = true
        alwaysHideSeperator = true
        fullBleed = false
        setHeaderTinted(false)
    }

    /**
     * In header-only mode, setupToolbar shows section links and builds no toolbar.
     */
    fun setupHeaderOnly() {
        hideTitle()
        isFullHeaderLayout = true
        isHeaderOnly = true
        fullBleed = false
        setHeaderTinted(false)
    }

    /**
     * In tablet mode, only pages with more than one item are changed, and only full-bleed pages or
     * image and video items. Inner edges get horizontal padding and outer edges keep theirs. For
     * example, an area at x 0.5 with width 0.5 gets left padding, and its right is unchanged
     * because 1.0 is not below 0.99. Phone mode pads every holder.
     */
    fun applyItemPadding(padding: Int, paddingEdge: Int) {
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val itemCount = itemViewHolders.size

        // Adjust a card's padding based on the page's layout
        if (FlipboardManager.requireInstance().isTabletMode) {
            // Pad the inner sides of cards that share the page
            if (items.size > 1) {
                for (i in 0 until itemCount) {
                    val item = items[i]
                    if (fullBleed || item.isImage || item.isVideo) {
                        val template = template.getAreas(isPortrait)[i]
                        val itemView = itemViewHolders[i].view
                        var left = itemView.paddingLeft
                        val top = itemView.paddingTop
                        var right = itemView.paddingRight
                        val bottom = itemView.paddingBottom
                        val paddingLeftRight = getResources().getDimensionPixelSize(DimenRes.item_padding_horizontal)

                        if (template.getX(isPortrait) > 0) {
                            left = paddingLeftRight
                        }
                        // The 0.99 threshold lets float area sums close to 1 count as reaching the
                        // right edge.
                        if (template.getX(isPortrait) + template.getWidth(isPortrait) < 0.99) {
                            right = paddingLeftRight
                        }
                        itemView.setPadding(left, top, right, bottom)
                    }
                }
            }
        } else {
            for (i in 0 until itemCount) {
                val itemView = itemViewHolders[i].view
                val template = template.getAreas(isPortrait)[i]
                val item = items[i]

                if (FlipboardManager.requireInstance().isTabletMode && (item.type == null || item.isImage)) {
                    itemView.setPadding(0, 0, 0, 0)
                    continue
                }

                // Images that are of mode full bleed can get padding removed
                if (template.fullBleedLandscape || template.fullBleedPortrait) {
                    // In a full-bleed area, only untyped items and images lose their padding;
                    // other items keep the padding they already have.
                    if (item.type == null || item.isImage) {
                        itemView.setPadding(0, 0, 0, 0)
                    }
                } else if (item.isVideo && FlipboardManager.requireInstance().isTabletMode || item.isSection || item.isAudio) {
                    // Section and audio items, and videos in tablet mode, get no padding.
                    itemView.setPadding(0, 0, 0, 0)
                } else {
                    // Outer edges use paddingEdge and inner edges use padding. For example, an
                    // area at x 0 with width 0.5 gets paddingEdge on the left and padding on the
                    // right.
                    itemView.setPadding(
                            if (template.getX(isPortrait) == 0f) paddingEdge else padding,
                            padding,
                            if (template.getX(isPortrait) + template.getWidth(isPortrait) == 1f) paddingEdge else padding,
                            padding)
                }
            }
            // Runs after the loop, so it overrides the padding the first holder got there. It
            // requires a first holder whenever items is not empty.
            if (fullBleed && !items.isEmpty()) {
                // Below if statement is effectively where we get rid of inner paddings in cards.
                if (items[0].type != null && !items[0].isPost) {
                    val itemView = itemViewHolders[0].view
                    itemView.setPadding(0, 0, 0, 0)
                }
            }
            // Requires at least one holder; it keeps the top padding the earlier steps chose.
            if (fullMargin) {
                val itemView = itemViewHolders[0].view
                itemView.setPadding(0, itemView.paddingTop, 0, 0)
            }
        }
    }

    /**
     * Picks the header style. Unless a section-links or parent-title header replaces the toolbar,
     * it takes a pooled toolbar or inflates one, sets up its menu, title and follow state, and
     * installs it on the header. Does nothing on pages without a header.
     */
    fun setupToolbar(mastheadClickListener: View.OnClickListener,
                     menuListener: Toolbar.OnMenuItemClickListener?,
                     onUpClickListener: View.OnClickListener,
                     showCommunityGuidelines: Boolean,
                     checkFollowing: Boolean,
                     recycledToolbars: ObjectPool<FLToolbar>?, sectionLinks: List<ValidSectionLink>?,
                     sectionLinkBehavior: QuaraVanView.StateHolder?,
                     onSectionClosed: ((ValidSectionLink) -> Unit)?) {

        val headerView = this.headerView ?: return

        // The divider is hidden when forced, or on image pages that are not full bleed.
        var hideDivider = this.alwaysHideSeperator || (!this.fullBleed && this.isImagePage)
        var isHeaderRequested = true
        var isHeaderTinted = this.headerBackground || (this.fullBleed && !this.isFullHeaderLayout)

        // Branches are tried in this order: header-only, profile, topic, franchise masthead, then
        // the default header, which may become a parent-topic title.
        if (isHeaderOnly) {
            headerView.setupSectionLinks(section, parentSection, navFrom, sectionLinks, sectionLinkBehavior, onSectionClosed)
            isHeaderRequested = false
        } else if (this.isProfilePage) {
            headerView.setupProfileHeader(section)
        } else if (isTopicPage) {
            headerView.setupTopicHeader(section)
            isHeaderTinted = true
        } else {
            val mastheadLayoutName = group.franchiseMeta?.mastheadLayout
            if (mastheadLayoutName != null && !mastheadLayoutName.isBlank()) {
                // A franchise masthead is never tinted and never shows a divider.
                headerView.setupFranchiseHeader(section, group.franchiseMeta)
                isHeaderTinted = false
                hideDivider = true
            } else {
                // The gradient is applied only for a tinted, non-full-header page still using the
                // default background.
                if (isHeaderTinted && !this.isFullHeaderLayout && this.useDefaultHeaderBackground) {
                    headerView.setBackgroundResource(DrawableRes.header_gradient)
                }

                if (sectionLinks != null && parentSection != null && parentSection.isTopic()) {
                    val parentTitle = parentSection.title
                    val currentSectionLink = sectionLinks.firstOrNull { link -> link.remoteId == this.section.remoteId }
                    val linkTitle = currentSectionLink?.title
                    // For example, a parent "Travel" with a matching link titled "Asia" gives
                    // "Travel:\nAsia". With no matching link, or a link titled the same as the
                    // parent, the title is "Travel".
                    var title: CharSequence? = if (linkTitle != null && linkTitle != parentTitle) "$parentTitle:\n$linkTitle" else parentTitle
                    if (parentSection.isTopic()) {
                        title = title?.let { FeedTextUtils.formatTopicTitle(it) }
                    }
                    // Tapping the parent title opens the section switcher over the same links.
                    headerView.setupParentTitle(title, if (isHeaderTinted) context.getColorCompat(ColorRes2.header_tinted_link_text) else context.getThemeColor(ColorRes.primary_text), onUpClickListener,
                            { view -> openSectionLinks(sectionLinks, onSectionClosed) })
                    // The parent-title header replaces the toolbar, so no toolbar is set up.
                    isHeaderRequested = false
                }
            }
        }

        if (isHeaderRequested) {
            val user = FlipboardManager.requireInstance().user

            // Set up the toolbar
            var toolbar: FLToolbar? = null
            if (recycledToolbars != null) {
                // Takes the first pooled toolbar whose tint matches and removes it from the pool.
                val existingToolbarIndex = recycledToolbars.objects.indexOfFirst { o -> o is FLToolbar && o.isTinted == isHeaderTinted }
                if (existingToolbarIndex >= 0)
                    toolbar = recycledToolbars.objects.removeAt(existingToolbarIndex) as FLToolbar
            }

            if (toolbar != null && toolbar.parent != null) {
                // A pooled toolbar still attached elsewhere is reported here and then replaced by
                // a freshly inflated one in the next check.
                CrashLogger.report(IllegalStateException("Somehow the toolbar already had a parent"), "Type of parent is : " + toolbar.parent.javaClass.kotlin)
            }
            // Only a freshly inflated toolbar runs this block. A reused toolbar skips it and is
            // used with its existing menu and listeners.
            if (toolbar == null || toolbar.parent != null) {
                val toolbarLayoutId = if (isHeaderTinted) ResourceIdsK.toolbar_tinted else ResourceIdsK.toolbar_default
                // Inflated with this page as parent for layout params but not attached; the header
                // takes it at the end.
                toolbar = LayoutInflater.from(context).inflate(toolbarLayoutId, this, false) as FLToolbar
                toolbar.isTinted = isHeaderTinted
                if (menuListener != null) {
                    toolbar.addOnMenuItemClickListener(menuListener)
                }

                if (user.isLoggedIn()) {
                    toolbar.addMenu(MenuRes.section_menu)
                    toolbar.setMenuItemVisible(IdRes.menu_favorite, !section.isFavorite())
                    val showMuteSourcesMenuItem = FlipboardManager.requireInstance().isMuteSourcesEnabled()
                    toolbar.setMenuItemVisible(IdRes.menu_mute_source, showMuteSourcesMenuItem)
                    toolbar.setMenuItemVisible(IdRes.menu_report_user, getReportUserVisibility())
                    toolbar.setMenuItemVisible(IdRes.menu_flag, false)

                    // Adds one menu item per account website link. Clicks are matched back to a
                    // URL by the hash code of the item title.
                    val websiteKey = section.websiteKey
                    val websitesMap = ArrayMap<Int, String>()
                    for (websiteLink in user.getAccountLinks(websiteKey)) {
                        toolbar.addMenuItem(0, websiteLink.title)
                        websitesMap.put(websiteLink.title.hashCode(), websiteLink.url)
                    }
                    if (!websitesMap.isEmpty()) {
                        toolbar.addOnMenuItemClickListener(Toolbar.OnMenuItemClickListener { item ->
                            if (item.title != null && websitesMap.containsKey(item.title.hashCode())) {
                                AppNavigator.openUrl(context as Activity,
                                        websitesMap.get(item.title.hashCode()))
                                return@OnMenuItemClickListener true
                            }
                            false
                        })
                    }
                }

                toolbar.setCustomTitleView(ResourceIdsK.toolbar_title)

                // Set up follow button
                toolbar.bindSection(section)
                // The follow menu item appears only for magazines that are not private, and its
                // title names the section with follow or unfollow to match the current state.
                toolbar.setMenuItemVisible(IdRes.menu_follow, section.isMagazine() &&
                        !section.isPrivate())
                val string = context.getString(if (section.isFollowing())
                    StringRes.unfollow_with_name else
                    StringRes.follow_with_name, section.title)
                toolbar.setMenuItemTitle(IdRes.menu_follow, string)

                toolbar.configureMenu(true, showCommunityGuidelines, null)

                if (user.isLoggedIn() && section.meta.ecommerceCheckoutURL == null) {
                    toolbar.setMenuItemVisible(IdRes.menu_checkout, false)
                }

                // The density item is hidden when community guidelines are shown or density is
                // locked. Otherwise its title is the layout-density label, a colon and the
                // section's density name.
                if (showCommunityGuidelines || FlipboardManager.requireInstance().isDensityLocked()) {
                    toolbar.setMenuItemVisible(IdRes.menu_density, false)
                } else {
                    // Show the section's layout density
                    val densityName = SettingsDensityActivity.getDensityName(section.layoutDensity, true)
                    val densityLabel = mgr.appContext.getString(StringRes.layout_density)
                    toolbar.setMenuItemTitle(IdRes.menu_density, densityLabel + ": " + densityName)
                }
            }
            // From here on, the steps apply to reused and new toolbars alike.
            if (isTopicPage) {
                toolbar.setupTopicButton(section, navFrom)
            } else {
                toolbar.hideTopicButton()
            }
            val firstIfAny = group.items.firstOrNull()
            // Read later by toolbarMenuListener to pick the report source label.
            sectionCoverFirst = firstIfAny != null && firstIfAny.isSectionCover

            val userPublishedSection = section.isEditable() && section.isOwnedBy(mgr.user)

            val reportEntitiesEnabled = section.isReportable() ||
                    this.isTopicPage ||
                    section.isMagazine() || section.isTopic()
            // The report item shows as an action on the user's own editable sections and in
            // overflow otherwise. Clicks on its action view are forwarded to the same report
            // listener.
            toolbar.setMenuItemVisibleAs(IdRes.menu_report, reportEntitiesEnabled, if (userPublishedSection) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER)
            val reportMenuItem = toolbar.getMenu().findItem(IdRes.menu_report)
            reportMenuItem.actionView.setOnClickListener { toolbarMenuListener.onMenuItemClick(reportMenuItem) }
            toolbar.addOnMenuItemClickListener(this.toolbarMenuListener)

            // Edit cover and partial share appear only when the first item is a section cover.
            // Edit cover needs the user's own section; partial share needs someone else's
            // shareable section.
            toolbar.setMenuItemVisible(IdRes.menu_edit_cover, sectionCoverFirst && userPublishedSection)
            val showPartialScreenShareMenuItem = !userPublishedSection && section.meta.canShare
            toolbar.setMenuItemVisible(IdRes.menu_partial_share, sectionCoverFirst && showPartialScreenShareMenuItem)

            // Compose shows as an action unless the section is the user's own and reportable,
            // where report takes the action slot.
            toolbar.setMenuItemVisibleAs(IdRes.menu_compose, section.canCompose(user), if (userPublishedSection && section.isReportable()) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_ALWAYS)

            toolbar.setMenuItemVisible(IdRes.menu_view_profile, isProfilePage && section.meta.profileSectionLink != null)

            // Configure title
            val titleView = toolbar.titleView
            if (titleView != null) {
                titleView.visibility = if (titleHidden) View.GONE else View.VISIBLE

                if (!showCommunityGuidelines) {
                    titleView.setOnClickListener(mastheadClickListener)

                    val titleTextView = titleView.findViewById<View>(IdRes.header_title) as FLTextIntf
                    val meta = section.meta

                    val mastheadLogo = if (isHeaderTinted)
                        meta.mastheadLogoLight else
                        meta.mastheadLogoDark

                    // A valid logo URL replaces the text title with the logo image. Otherwise the
                    // text title is shown, with its color matching the tint.
                    if (mastheadLogo != null && URLUtil.isValidUrl(mastheadLogo.largestAvailableUrl)) {
                        val titleLogoView = titleView.findViewById<FLMediaView>(IdRes.header_title_image)
                        titleLogoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                        ImageLoader.with(titleView.context).load(mastheadLogo)
                                .fit().into(titleLogoView)

                        // hide the text title
                        titleLogoView.visibility = View.VISIBLE
                        titleTextView.setVisibility(View.GONE)
                    } else {
                        titleTextView.setText(section.title)
                        titleTextView.setTextColor(if (isHeaderTinted)
                            titleView.context.getColorCompat(ColorRes2.header_tinted_title_text) else
                            titleView.context.getThemeColor(ColorRes.primary_text))
                    }

                    val disclosureArrow = titleView.findViewById<ImageView>(IdRes.header_drop_arrow)
                    // Single sections get no drop arrow. Otherwise the arrow is white when tinted,
                    // or the theme icon color, and a tap on it acts as a tap on the title.
                    if (section.isSingleSection()) {
                        disclosureArrow.visibility = View.GONE
                    } else {
                        val arrowColor = if (isHeaderTinted)
                            Color.WHITE else
                            titleView.context.getThemeColor(ColorRes.secondary_icon)
                        disclosureArrow.setColorFilter(ColorUtils.getColorFilter(arrowColor))
                        disclosureArrow.setOnClickListener { titleView.performClick() }
                    }
                }
            }
            toolbar.setDividerEnabled(!hideDivider)

            val items = group.items

            val firstItem = items?.firstOrNull()
            val isCoverItem = firstItem != null && firstItem.isSectionCover
            // True unless community guidelines are shown on a non-profile page; in that case, only
            // when the first item is a section cover.
            val probablyRepresentsMagazine = if (!showCommunityGuidelines || this.isProfilePage) true else isCoverItem

            // isFollowable must be set before updateToolbarFollow, which reads it.
            this.isFollowable = checkFollowing && probablyRepresentsMagazine && this.section.isFollowableBy(user)
            this.updateToolbarFollow(toolbar, this.section)
            // The toolbar is attached to the header only after it is fully set up.
            headerView.toolbar = toolbar
        }
    }

    /**
     * Binds each item to the holder at the same index, then reapplies padding and refreshes the
     * viewability session. For example, 3 items with 2 holders bind items 0 and 1, and item 2 is
     * reported with the item JSON.
     */
    fun refreshItemViews() {
        // Update changing data on our ItemViews
        val itemCount = items.size
        val viewCount = itemViewHolders.size
        for (i in 0 until itemCount) {
            val item = items[i]
            if (i < viewCount) {
                val holder = itemViewHolders[i]
                holder.bind(parentSection, section, item)
                if (holder is PageboxItemView) {
                    holder.setPagebox(group.pagebox)
                }
            } else {
                CrashLogger.report(IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                        JsonUtils.toJson(items) + "\n\nnumber of items = $itemCount" + "\nnumber of itemViewHolders = $viewCount")
            }
        }

        // Adjust padding on most item cards
        if (this.isImagePage || this.isVideoPage || this.isAudioPage) {
            applyItemPadding(
                    resources.getDimensionPixelSize(DimenRes.media_item_padding),
                    resources.getDimensionPixelSize(DimenRes.media_item_padding))
        } else {
            applyItemPadding(
                    resources.getDimensionPixelSize(DimenRes.item_padding),
                    resources.getDimensionPixelSize(DimenRes.item_padding_edge))
        }
        updateOpenMeasurement()
    }

    /**
     * Each attach subscribes these streams again, tied to this view by bindTo.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Listen for and handle messages from section/source present in this page view
        val user = FlipboardManager.requireInstance().user
        user.userEvents.asObservable()
                .bindTo(this)
                .subscribe { message ->
                    if (message is User2.ItemHiddenEvent) {
                        // The event's source is passed as the string resource shown on the label
                        // card.
                        replaceItemWithLabel(message.item, message.source)
                    } else if (message is User2.SourceMutedEvent) {
                        // Matching items are collected first, then each one is replaced by a label
                        // card.
                        val items = ArrayList<FeedItem>()
                        for (item in group.items) {
                            if (section.matchesHiddenSource(item)) {
                                items.add(item)
                            }
                        }
                        for (item in items) {
                            replaceItemWithLabel(item, message.source)
                        }
                    }
                }
        user.feedbackEvents.asObservable()
                .bindTo(this)
                .subscribe { message ->
                    if (message.type == User2.FeedbackReason.UNMUTED_SOURCE) {
                        val item = message.item

                        val friendlyDomain = item.sourceDomain
                        if (friendlyDomain != null) {
                            unhideItemsForDomain(friendlyDomain)
                        }
                    }
                }
        User2.eventBus.events()
                .filter { it is FollowingChanged }
                .map { it as FollowingChanged }
                .bindTo(this)
                .observeOnMainThread()
                .doOnNext {
                    // Follow changes are matched by remote id, so a different Section object for
                    // the same section still refreshes this toolbar.
                    if (section.remoteId == it.section.remoteId) {
                        updateToolbarFollow(headerView?.toolbar, section)
                    }
                }
                .subscribe(ObserverAdapter())
        section.itemEventBus.events()
                .bindTo(this)
                .filter { it is Section.ItemUpdate.EndMarker }
                .observeOnMainThread()
                .subscribe {
                    // At the end of an item update, the title is rewritten only when it is visible
                    // and has changed, and the follow buttons are refreshed.
                    val title = headerView?.toolbar?.titleView
                            ?.findViewById<TextView>(IdRes.header_title)

                    if (title != null && title.visibility == View.VISIBLE && title.text != section.title) {
                        title.text = section.title
                    }

                    updateToolbarFollow(headerView?.toolbar, section)
                }
        Section.sectionEventsBus.events()
                .bindTo(this)
                .filter { it.section == section && it is Section.SectionEvent.MetaModified }
                .observeOnMainThread()
                .subscribe { _ ->
                    headerView?.toolbar?.setMenuItemVisible(IdRes.menu_report_user, getReportUserVisibility())
                }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Item positions use the page height minus the scrubber and header. For example, 1800 with
        // a scrubber of 100 and a header of 200 leaves 1500, so an area at y 0.5 gets its top at
        // 750 + 200 = 950.
        val pageWidth = r - l
        var pageHeight = b - t
        if (scrubber != null) {
            pageHeight -= scrubber!!.measuredChildHeight
        }

        // space taken by the header view
        val header = headerView
        val itemTopPadding: Int
        if (header != null && header.visibility != View.GONE) {
            itemTopPadding = header.measuredHeight
        } else {
            itemTopPadding = 0
        }
        pageHeight -= itemTopPadding

        // layout item views
        val itemCount = itemViewHolders.size
        for (i in 0 until itemCount) {
            // Each item view is placed at its area origin and given the size found in onMeasure; a
            // full-bleed top-row item starts at 0, behind the header.
            val itemView = itemViewHolders[i].view
            val template = template.getAreas(isNarrowLayout)[i]
            val left = (pageWidth * template.getX(isNarrowLayout)).toInt()

            // If the page is fullbleed, start the first row at (0, top)
            val localTop = if (fullBleed && template.getY(isNarrowLayout) == 0f)
                0
            else
                (pageHeight * template.getY(isNarrowLayout)).toInt() + itemTopPadding
            itemView.layout(left, localTop, left + itemView.measuredWidth, localTop + itemView.measuredHeight)
        }

        // layout header view
        if (header != null && header.visibility != View.GONE) {
            // The header spans the full page width at the top, at its measured height.
            header.layout(0, 0, pageWidth, header.measuredHeight)
        }

        // layout footer view
        footerView.layout(0, 0, footerView.measuredWidth, footerView.measuredHeight)
    }

    /**
     * Measures in dependency order: scrubber, header, then items in the space left over, then the
     * footer over the whole page. The page takes the spec sizes whatever their mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        var scrubberHeight = 0
        if (scrubber != null) {
            // measure the scrubber if it hasn't been measured yet
            if (scrubber!!.measuredHeight == 0) {
                scrubber!!.measure(widthMeasureSpec, heightMeasureSpec)
            }
            scrubberHeight = scrubber!!.measuredChildHeight
        }

        // measure headerView
        val header = headerView
        var headerHeight = 0
        if (header != null && header.visibility != View.GONE) {
            // The header gets the exact page width and an unspecified height, so it takes the
            // height it needs.
            header.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED))
            headerHeight = header.measuredHeight
        }

        val heightAvailableForItems = height - scrubberHeight - headerHeight

        // measure item views
        isNarrowLayout = width < heightAvailableForItems
        // isNarrowLayout is set just before this call so that measuring and the later layout use
        // the same area set. For example, width 1080 with 1500 left for items is narrow.
        measureItemViews(width, heightAvailableForItems, itemViewHolders, 0)
        // Re-measure with a common image width if several items use the image-right layout
        val itemCount = itemViewHolders.size
        // Averages the image widths that image-right holders reported in the first pass. For
        // example, 300 and 340 give 320, and those holders are measured again with it; a single
        // such holder keeps its own width.
        var imageCount = 0
        var imageWidth = 0
        for (i in 0 until itemCount) {
            val itemView = itemViewHolders[i].view
            if (isImageRightLayout(items[i], template.getAreas(isNarrowLayout)[i], itemView)) {
                imageCount++
                imageWidth += (itemView as ImageTextItemView).commonImageWidth
            }
        }
        if (imageCount > 1) {
            imageWidth /= imageCount
            measureItemViews(width, heightAvailableForItems, itemViewHolders, imageWidth)
        }

        // measure footerView
        footerView.setSubViewsOrientation(isNarrowLayout)
        // The footer is told the orientation and then measured to the full page size exactly.
        footerView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))

        setMeasuredDimension(width, height)
    }

    /**
     * Extra holders beyond the template count are logged and dropped. Adding the last expected
     * holder sets up the footer, or hides it on section-tile pages, so setSectionTilePage and
     * fullBleed must be set before that call.
     */
    fun addItemViewHolder(itemViewHolder: ItemView) {
        if (itemViewHolders.size >= template.numberOfItems) {
            if (FlipLog.defaultLog.isEnabled()) {
                Log.w(FlipLog.defaultTag(), "Too many items added to page, max allowed: " + template.numberOfItems)
            }
            return
        }

        itemViewHolders.add(itemViewHolder)
        addView(itemViewHolder.view)

        // If we have all our item view holder children, set up footer
        if (itemViewHolders.size == template.numberOfItems) {
            if (!isSectionTilePage) {
                footerView.setup(template, items, itemViewHolders, fullBleed)
            } else {
                footerView.visibility = View.GONE
            }
            // Make sure the header is on top
            val header = headerView
            if (header != null) {
                // Moves the header to the last child index, matching the draw order that
                // getChildDrawingOrder gives it.
                this.bringChildToFront(header)
            }
        }
    }

    fun setAudioPage(audioPage: Boolean) {
        isAudioPage = audioPage
    }

    fun setImagePage(imagePage: Boolean) {
        isImagePage = imagePage
    }

    fun setVideoPage(videoPage: Boolean) {
        isVideoPage = videoPage
    }

    fun setSectionTilePage(sectionTilePage: Boolean) {
        isSectionTilePage = sectionTilePage
    }

    /**
     * Sets an explicit background color; setupToolbar then treats the header as tinted and skips
     * the default gradient.
     */
    fun setHeaderBackground(color: Int) {
        headerBackground = true
        useDefaultHeaderBackground = false
        setBackgroundColor(color)
    }

    private fun openSectionLinks(sectionLinks: List<ValidSectionLink>, onSectionClosed: ((ValidSectionLink) -> Unit)?) {
        // Opens the switcher for this section's siblings; onSectionClosed is passed through to it.
        FastSectionSwitcher(getActivity(), this.section, parentSection, sectionLinks, onSectionClosed).show()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Scores are drawn after the children, so they appear on top; they need both a paint and
        // the layouts log enabled.
        if (scorePaint != null && layouts.isEnabled()) {
            drawScores(canvas, scorePaint)
        }
    }

    /**
     * Draw order puts every item view first, then the footer, then the header last so it sits on
     * top. Item children are drawn in their child order, whatever their child index.
     * When a header exists the footer draws at childCount - 2 and the header at childCount - 1.
     * For example, with 3 items and a header there are 5 children, and the drawing order is items
     * (0..2), footer (3), header (4).
     */
    override fun getChildDrawingOrder(childCount: Int, i: Int): Int {
        // Each call rescans the children in three passes (items, footer, header) and counts
        // matches until it reaches the i-th one. When fewer children match, it returns i
        // unchanged.
        var position = 0
        for (kind in 0..2) {
            for (index in 0 until childCount) {
                val childView = getChildAt(index)
                val matches = when (kind) {
                    0 -> childView !is SectionHeaderView && childView !is SectionFooterView
                    1 -> childView is SectionFooterView
                    else -> childView is SectionHeaderView
                }
                if (matches) {
                    if (position == i) return index
                    position++
                }
            }
        }
        return i
    }

    /**
     * Draws one label per template area, up to the number of holders. Each label starts 50 px
     * right of the view's left and sits at its vertical middle. The score comes from
     * Group.scoreItem, which also fills the reason text, with the height reduced by the bottom
     * offset.
     */
    protected open fun drawScores(canvas: Canvas, paint: Paint) {
        if (itemViewHolders.isEmpty()) {
            return
        }
        var i = 0

        val width = canvas.getWidth()
        val height = canvas.getHeight() - getResources().getDimensionPixelSize(DimenRes.score_bottom_offset)

        for (area in template.getAreas(isNarrowLayout)) {
            if (i >= itemViewHolders.size){
                break
            }
            val view = itemViewHolders[i].view

            // Score for the current item
            val sb = StringBuilder()

            canvas.drawText(
                    "Score: " + Group.scoreItem(width, height, area, section, items[i], isNarrowLayout, sb) +
                            " why: " + sb.toString(),
                    (view.x + 50).toFloat(),
                    (view.y + view.height / 2).toFloat(),
                    paint)
            i++
        }
    }
}
