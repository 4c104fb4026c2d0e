/*
 * Supplies the pages of a FlipView pager. Each entry of groups becomes one page:
 * createPageForGroup picks a page class from the group's page type and, for ordinary content,
 * builds one item view per feed item through createItemView, which in turn sets full bleed, header
 * tint and autoplay on the page. instantiateItem then sets up the header of the first page and
 * either wraps that page with a subsection bar and a card, or gives it a toolbar along with the
 * shared toolbar pool. destroyItem returns detached toolbars to that pool and reports the group
 * after the view is removed. Item ids that the user hides are collected from user events, and
 * later page builds show placeholders for them.
 */
package flipboard.gui.section

import actions.CrashLogger
import actions.SocialActions
import actions.bindToActivity
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.common.ColorUtils
import app.common.ObjectPool
import app.common.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.gui.FLTextIntf
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AdVideoItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.ArticleItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.BannerAdView
import flipboard.gui.section.item.DiscoveryModuleHolder
import flipboard.gui.section.item.FeedItemCardView
import flipboard.gui.section.item.FeedItemCardView2
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ItemView
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.MagazineCarouselCard
import flipboard.gui.section.item.AdItemView2
import flipboard.gui.section.item.NativeAdItemView2
import flipboard.gui.section.item.PageboxGenericItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PlaceholderItemView
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.SimilarItemsView
import flipboard.gui.section.item.SponsoredStoryboardItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryBoardView
import flipboard.gui.section.item.StoryboardCoverItemView
import flipboard.gui.section.item.StoryboardHeroItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.gui.section.item.VideoItemView2
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.space.QuaraVanSubsectionsBar
import flipboard.util.BitmapUtil
import flipboard.util.FlipLog
import app.follow.FollowDiscoveryItem
import androidx.viewpager.widget.PagerAdapter
import app.resources.R.dimen as DimenRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import app.quaravan.QuaraVanView

/**
 * Adapter that creates a page view for each group of a section.
 */
class SectionViewAdapter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section?,
    private val subsectionLinks: List<ValidSectionLink>?,
    private val subsectionCallback: QuaraVanView.StateHolder?,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    private val onClickListener: View.OnClickListener,
    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
    private val onUpClickListener: View.OnClickListener,
    private val mastheadClickListener: View.OnClickListener,
    private val onHorizontalPageChange: () -> Unit,
    private val navFrom: String,
    private val allowMraidFullBleed: Boolean,
    private val fullBleedHeader: Boolean,
    private val hideItemSeparators: Boolean,
    private val sectionViewUsageTracker: SectionTracker?,
    private val showSubsectionBar: Boolean,
    private val sectionPageDestroyed: (Group) -> Unit
) : PagerAdapter() {
    /**
     * Each group is one pager page, so pager position i always maps to groups[i].
     */
    var groups: List<Group> = emptyList()
        set(groups) {
            // The new list is stored before notifyDataSetChanged() is called, so any counting or
            // position lookups triggered by it already see the new groups.
            field = groups
            notifyDataSetChanged()
        }
    /**
     * Ids of items the user hid while this adapter is alive. The set only grows, and it is read by
     * createPageForGroup. Pages built before an id was added are not rebuilt by this code.
     */
    private val hiddenItemIds = mutableSetOf<String>()

    init {
        // The subscription is tied to the activity through bindToActivity. Only ItemHiddenEvent is
        // handled, and every other event type is ignored.
        FlipboardManager.requireInstance().user.userEvents.asObservable().bindToActivity(activity).subscribe { event ->
            if (event is User2.ItemHiddenEvent) {
                val id = event.item.id
                // An item without an id cannot be matched later against FeedItem.id, so it is not
                // recorded.
                if (id != null) {
                    hiddenItemIds.add(id)
                }
            }
        }
    }

    /**
     * Holds toolbars detached in destroyItem so that setupToolbar in instantiateItem can be handed
     * them instead of inflating new ones.
     */
    private val toolbarPool = ObjectPool<FLToolbar>(6)

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // This cast relies on instantiateItem always returning a ViewGroup, either a
        // SectionPageView or the FrameLayout wrapper. Only bare SectionPageView objects pass the
        // check below.
        container.removeView(obj as ViewGroup)
        if (obj is SectionPageView) {
            // Recycle our top bar to avoid re-inflating it if possible
            val headerView = obj.headerView
            val toolbar = headerView?.toolbar
            if (toolbar != null) {
                // The toolbar must leave its header before it can be pooled, because a view
                // attached elsewhere cannot be added to a new page.
                headerView!!.removeView(toolbar)
                // If removeView did not clear the parent, the toolbar is logged and left out of
                // the pool rather than shared while still attached.
                if (toolbar.parent == null) {
                    toolbarPool.recycle(toolbar)
                } else {
                    CrashLogger.logException(
                        IllegalStateException("Toolbar still had a parent"),
                        "Parent was a " + toolbar.parent?.javaClass
                    )
                }
            }
            // Posting runs the callback on a later message loop pass, after the pager has finished
            // removing the view.
            container.post { sectionPageDestroyed(obj.group) }
        }
    }

    /**
     * The page count follows the groups list directly, so assigning groups is the only way to
     * change it.
     */
    override fun getCount(): Int {
        return groups.size
    }

    /**
     * Accepts either a page view itself or a wrapper whose first child holds the page second, as built for
     * the subsection bar in instantiateItem. A page is matched to its group by equality, so it keeps its
     * position only while that group is still in the list.
     */
    override fun getItemPosition(`object`: Any): Int {
        // A wrapped page holds the page view as the second child of its first child
        val page =
            `object` as? SectionPageView ?: ((`object` as? ViewGroup)?.getChildAt(0) as? ViewGroup)?.getChildAt(1) as? SectionPageView
        if (page != null) {
            // Lookup uses group equality. If a new groups list holds an equal group at another
            // index, the page moves there instead of being rebuilt.
            val i = groups.indexOf(page.group)
            if (i >= 0) {
                return i
            }
        }
        // -2: the page is no longer part of the adapter
        return -2
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // This cast requires the adapter to be attached to a FlipView, and the page is added to
        // that view below.
        val flipView = container as FlipView
        val group = groups[position]
        // The header is hidden when full-bleed mraid is not allowed, when every item is mraid, or
        // when any item is full-bleed mraid. An empty item list also hides it, because all{} is
        // true on an empty list. createPageForGroup reads hideHeader for the item flags, so it
        // must be set before that call.
        group.hideHeader = !allowMraidFullBleed || group.items.all { it.type == "mraid" } ||
                group.items.any { it.isMraidFullBleed }
        // Favorite cover pages change which card layouts createItemView picks for posts and
        // storyboards.
        val isFavoriteGroup = group.pageType == Group.PageType.FAVORITE_COVER
        val sectionPage: SectionPageView = createPageForGroup(
            activity, section, parentSection, group, isFavoriteGroup, hiddenItemIds,
            onClickListener, onHorizontalPageChange, sectionViewUsageTracker, navFrom
        )

        // The header style comes from the parent section when there is one, so a subsection page
        // gets its parent's header.
        val docSection: Section = parentSection ?: section
        // Only the first page gets a section header. The checks run in order topic, then profile
        // group, then community, so a topic section always gets the section header even if it also
        // has a profile group.
        if (position == 0) {
            if (docSection.isTopic) {
                sectionPage.setupSectionHeader()
            } else if (docSection.hasProfileGroup()) {
                sectionPage.setupFullBleedHeader()
            } else if (docSection.isCommunity) {
                sectionPage.setupFullBleedHeader()
            }
        }

        // The subsection bar appears only on the first page and only when the caller asked for it.
        // Every other page takes the toolbar branch below.
        val isSubsection = showSubsectionBar && position == 0
        val pageView: ViewGroup
        if (isSubsection) {
            val tabs = QuaraVanSubsectionsBar(activity)
            // The bar's header view is shown only when the document section reports a matching
            // item.
            tabs.setHeaderViewVisible(docSection.hasMatchingItem())
            val mainWrapper = FrameLayout(
                activity
            )
            pageView = mainWrapper
            val wrapper = LinearLayout(
                activity
            )
            // The top padding pushes the tabs and page below the card that the FrameLayout draws
            // on top.
            wrapper.setPadding(0, wrapper.resources.getDimensionPixelSize(DimenRes.subsectionsTopPadding), 0, 0)
            wrapper.orientation = LinearLayout.VERTICAL
            // Without subsection links the bar is added with no tabs bound. A selection forwards
            // the link to onSubsectionSelected when that callback is set.
            if (subsectionLinks != null) {
                tabs.setShowUnderline(false)
                tabs.bindSubsections(
                    subsectionLinks, section.remoteId,
                    subsectionCallback
                ) { onSubsectionSelected?.invoke(it) }
            }
            // The tabs take full width and their own height, which are the values of MATCH_PARENT
            // and WRAP_CONTENT.
            wrapper.addView(tabs, LinearLayout.LayoutParams(-1, -2))
            // Zero height with weight 1 lets the page fill whatever vertical space the tabs leave.
            // The page must stay the second child of the first child, because getItemPosition
            // reads it from there.
            wrapper.addView(sectionPage, LinearLayout.LayoutParams(-1, 0, 1.0f))
            mainWrapper.addView(wrapper)
            val followableStatsView = SectionCardView(activity)
            followableStatsView.bind(section, group.template.allowOverlayLogo)
            // As the later child of the FrameLayout, the card is drawn over the wrapper.
            mainWrapper.addView(followableStatsView)
        } else {
            // The first page of a magazine gets no toolbar while it is still loading. Every other
            // unwrapped page receives the listeners, the pool and the subsection data.
            if (!(docSection.isMagazine && position == 0 && group.pageType == Group.PageType.LOADING)) {
                sectionPage.setupToolbar(
                    mastheadClickListener, onMenuItemClickListener, onUpClickListener, hideItemSeparators,
                    fullBleedHeader, toolbarPool, subsectionLinks, subsectionCallback, onSubsectionSelected
                )
            }
            pageView = sectionPage
        }
        // Item views are refreshed before the page is attached to the FlipView.
        sectionPage.refreshItemViews()
        flipView.addView(pageView)
        // The returned object is the view added to the container, which lets isViewFromObject
        // match by identity.
        return pageView
    }

    override fun isViewFromObject(view: View, o: Any): Boolean {
        // Pages are matched by identity. instantiateItem returns the page view itself, or its wrapper, as the
        // key object.
        return view === o
    }

    /**
     * Layout facts handed to each item view. hasOpaqueHeader is mutable because createItemView
     * sets it to true for activity items, and later reads of the same instance then see the
     * change.
     */
    data class ItemViewFlags(
        val area: SectionPageTemplate.Area, val inverted: Boolean, var hasOpaqueHeader: Boolean,
        val positionInSection: Int,
        val itemsOnPage: Int,
        val positionInGroup: Int
    )

    companion object {

        /**
         * Builds the page for one group. The checks run in a fixed order: NO_CONTENT, then
         * LOADING, then a group with an ad, then ordinary content. Only the last path walks the
         * items; there, null types are repaired, flags and autoplay are computed, the page's
         * full-bleed and tint state is adjusted per item type, and each resulting view is added in
         * item order.
         */
        fun createPageForGroup(
            activity: FlipboardActivity, section: Section, parentSection: Section?, group: Group,
            isFavoriteCover: Boolean, hiddenItemSet: Set<String>,
            onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit,
            tracker: SectionTracker?, navFrom: String
        ): SectionPageView {
            BitmapUtil.beginTrace("SectionViewAdapter.getPageForGroup")
            if (group.pageType == Group.PageType.NO_CONTENT) {
                // A NO_CONTENT page reuses the loading page class with its loading indicator
                // hidden.
                val loadingPage = LoadingSectionPage(activity, section, parentSection, navFrom)
                loadingPage.hideLoading()
                return loadingPage
            } else if (group.pageType == Group.PageType.LOADING) {
                return LoadingSectionPage(activity, section, parentSection, navFrom)
            } else if (group.ad != null) {
                // The ad page holds the unwrapped ad object, while the interstitial view is bound
                // to the group's ad holder and given the page's ad for video info.
                val flintAd = group.ad!!.ad
                val page = AdSectionPage(
                    activity, group, section,
                    parentSection, navFrom, flintAd
                )
                val htmlInterstitial =
                    View.inflate(activity, LayoutRes.adItem, null) as AdItemView
                htmlInterstitial.bindAd(section, group.ad)
                htmlInterstitial.setVideoInfo(page.ad)
                page.addItemViewHolder(htmlInterstitial)
                // Ad pages are always full bleed and contain exactly this one item view.
                page.setFullBleed(true)
                return page
            } else {
                val pageView = SectionPageView(
                    activity, group, section, parentSection, tracker, navFrom
                )

                // Determine types of items on the page.
                val tintHeader: Boolean
                val items: List<FeedItem> = group.items
                // Uniform pages are detected first. Because all{} is true on an empty list, a
                // group with no items is treated as an image page. Only image pages in tablet mode
                // get a tinted header.
                if (items.all { it.type == "image" }) {
                    pageView.setImagePage(true)
                    tintHeader = FlipboardManager.requireInstance().isTabletMode
                } else {
                    // A page counts as a video, section-tile or audio page only when every item
                    // has that type. A mixed page sets none of these flags.
                    if (items.all { it.type == "video" }) {
                        pageView.setVideoPage(true)
                    } else if (items.all { it.type == "section" }) {
                        pageView.setSectionTilePage(true)
                    } else if (items.all { it.type == "audio" }) {
                        pageView.setAudioPage(true)
                    }
                    tintHeader = false
                }
                // setHeaderTinted reports whether the header ends up opaque. That result feeds the
                // flags of every item on the page.
                val hasOpaqueHeader = pageView.setHeaderTinted(tintHeader)

                val portrait =
                    FlipboardManager.requireInstance().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                // Only the first video item on the page may auto play
                var autoplayEnabled = true
                for (i in group.items.indices) {
                    var item: FeedItem = group.items[i]
                    var type = item.type
                    // An item without a type is logged, replaced by its first referring item when
                    // one exists, and laid out as "status". The replacement only changes the
                    // type-based branches here; createItemView picks the view from the item's own
                    // properties.
                    if (type == null) {
                        CrashLogger.logException(
                            IllegalStateException("Unknown item in group"), JsonUtils.toJson(
                                item
                            )
                        )
                        if (FlipLog.errorLog.isEnabled) {
                            Log.i(
                                FlipLog.registry.tag, "Not sure what kind of item $item is!"
                            )
                        }
                        val referrers = item.referredByItems
                        // An empty or null referrer list keeps the original item.
                        item = if (referrers == null || referrers.isEmpty()) item else referrers[0]
                        type = "status"
                    }
                    // Template areas are indexed by item position, so the template must define at
                    // least as many areas as the group has items for the current orientation.
                    val area = group.template.getAreas(portrait)[i]
                    val isFullBleedArea =
                        portrait && area.fullBleedPortrait || !portrait && area.fullBleedLandscape
                    // Groups with franchise meta do not support full bleed.
                    val fullBleedCapable = isFullBleedArea && group.franchiseMeta == null
                    val hasText = !item.strippedExcerptText.isNullOrEmpty()
                    val hasTitle = !item.title.isNullOrEmpty()
                    // A fresh inflater is taken for each item from the activity context.
                    val inflater = LayoutInflater.from(activity)
                    var newItemView: ItemView?
                    if (type == "pagebox") {
                        // A pagebox item requires the group to carry a pagebox, and throws
                        // otherwise.
                        val sidebarGroup: SidebarGroup =
                            group.pagebox
                                ?: throw IllegalStateException("Missing pagebox in pagebox group")
                        val hints = sidebarGroup.pageboxHints
                        val isPhoneOrPhoneTabletMode =
                            FlipboardManager.requireInstance().isPhone()
                        val v2Layouts = listOf(
                            "pageboxCreateAccount",
                            "pageboxAddService",
                            "pageboxFindFriends",
                            "pageboxCompleteProfile"
                        )
                        // Pagebox items choose their view from the hint type alone. A null or
                        // unrecognized hint yields no view, and that item is skipped when views
                        // are added.
                        when (hints?.type) {
                            "pageboxList" -> {
                                newItemView = View.inflate(
                                    activity,
                                    LayoutRes.pageboxList,
                                    null
                                ) as PageboxList
                                // The pagebox list page goes full bleed only on phones.
                                pageView.setFullBleed(isPhoneOrPhoneTabletMode)
                            }
                            "pageboxGrid" -> newItemView = View.inflate(
                                activity,
                                LayoutRes.pageboxGrid,
                                null
                            ) as PageboxGrid
                            in v2Layouts -> {
                                // These four hint types share one generic view built in code
                                // instead of inflated.
                                newItemView = PageboxGenericItemView(activity)
                            }
                            "pageboxCarousel" -> {
                                val carousel = View.inflate(
                                    activity,
                                    LayoutRes.pageboxCarousel,
                                    null
                                ) as PageboxPaginatedCarousel
                                newItemView = carousel
                                pageView.setFullBleed(true)
                                // The carousel is bound immediately with both sections and a null
                                // third argument.
                                carousel.bind(
                                    parentSection,
                                    section,
                                    null
                                )
                            }
                            else -> {
                                newItemView = null
                            }
                        }
                    } else {
                        // Numbering continues across pages. For example, with
                        // firstItemDisplayNumber 10, the third item (i = 2) gets 12.
                        val positionInSection = group.firstItemDisplayNumber + i
                        val flags = ItemViewFlags(
                            area, hasOpaqueHeader, group.franchiseMeta != null
                                    || group.hideHeader,
                            positionInSection, group.template.numberOfItems, i
                        )
                        // The video that decides autoplay is the item itself for videos, the
                        // inline h264 video for posts, and the inline video of the referred item
                        // for native ads. Any other type gives null and never autoplays.
                        val fullWidthVideoItem = if (item.isVideo)
                            item else (if (item.isPost) item.inlineH264VideoItem else (if (item.isNativeAd) item.refersTo?.inlineH264VideoItem else null))
                        val shouldAutoplay = fullWidthVideoItem?.h264URL != null && autoplayEnabled
                        if (shouldAutoplay) {
                            autoplayEnabled = false
                        }
                        // A hidden id becomes a placeholder inside createItemView. Hidden-section
                        // filtering happens separately below.
                        newItemView = createItemView(
                            inflater, pageView, section, group, item, isFavoriteCover, flags, shouldAutoplay,
                            hiddenItemSet.contains(item.id), onClickListener, onHorizontalPageChange, false, tracker
                        )
                        val isPhone = FlipboardManager.requireInstance().isPhone()
                        // Items with a caption, and storyboard sections, force the page out of
                        // full bleed. Every other item adjusts page state according to its type.
                        if (item.captionItem == null && !item.isStoryboardSection) {
                            // This reads as an image item, or as a post with no text, no title and
                            // an available image. Both are handled like images.
                            if (type == "image" || type == "post" && !hasText && !hasTitle && item.availableImage != null) {
                                // Large images are shown full bleed outside tablet mode
                                if (!FlipboardManager.requireInstance().isTabletMode && ImageItemViewPhone.canShowFullBleed(
                                        item,
                                        area.getWidth(portrait), area.getHeight(portrait)
                                    ) && fullBleedCapable
                                ) {
                                    pageView.setFullBleed(true)
                                }
                            } else if (type == "post" || type == "promotedAction") {
                                // Numbered sections never make post pages full bleed here.
                                if (!section.meta.numbered) {
                                    val largeImage: Boolean =
                                        item.imageCount >= 12 && group.template
                                            .getAreas(portrait).size == 1
                                    // hasCaption is always false at this point, because the
                                    // enclosing check already required a null captionItem.
                                    val hasCaption = item.captionItem != null
                                    if (!largeImage && fullBleedCapable && item.canShowFullBleedImage(
                                            area.getWidth(portrait),
                                            area.getHeight(portrait)
                                        ) && !hasCaption
                                    ) {
                                        pageView.setFullBleed(true)
                                    }
                                }
                            } else if (item.isAlbum) {
                                if (!item.items.isNullOrEmpty()) {
                                    // Extra margin applies only when a non-empty album is the sole
                                    // item of the group.
                                    if (i == 0 && group.items.size == 1) {
                                        pageView.fullMargin = true
                                    }
                                }
                            } else if (type == "audio") {
                                // Full bleed audio items outside tablet mode only
                                if (!FlipboardManager.requireInstance().isTabletMode && fullBleedCapable) {
                                    pageView.setFullBleed(true)
                                }
                            } else if (type == "section") {
                                if (isPhone) {
                                    // Section tiles follow fullBleedCapable on phones.
                                    pageView.setFullBleed(fullBleedCapable)
                                } else {
                                    pageView.setFullBleed(isPhone)
                                }
                            } else if (type == "sectionCover" || item.isMraidFullBleed) {
                                // Section covers and full-bleed mraid items tint the header,
                                // follow fullBleedCapable and hide the page title.
                                pageView.setHeaderTinted(true)
                                pageView.setFullBleed(fullBleedCapable)
                                pageView.hideTitle()
                            } else if (item.isVideoAd) {
                                // A video ad alone on the page colors the header background
                                if (group.template.numberOfItems == 1) {
                                    pageView.setHeaderBackground(
                                        ColorUtils.parseColor(item.backgroundColor)
                                    )
                                }
                            } else if (item.isStoryBoard) {
                                // Storyboard pages always hide the item separator.
                                pageView.alwaysHideSeperator = true
                            } else if (item.isMraidAd) {
                                // A single mraid item fills the page; otherwise it gets a light background
                                if (flags.itemsOnPage == 1) {
                                    pageView.setFullBleed(true)
                                    pageView.setHeaderTinted(true)
                                } else {
                                    (newItemView as? AdItemView2)?.setLightBackground(
                                        true
                                    )
                                }
                            }
                        } else {
                            pageView.setFullBleed(false)
                        }
                    }
                    if (newItemView != null) {
                        // Items the section hides are swapped for a placeholder after the
                        // page-level flags for the original item have already been set.
                        if (section.shouldHideItem(item)) {
                            newItemView =
                                PlaceholderItemView(
                                    activity,
                                    pageView,
                                    LayoutRes.placeholderItem
                                )
                        }
                        // Every added view shares the page's click listener, while action 0 opens
                        // the social sheet for that view.
                        newItemView.view.setOnClickListener(onClickListener)
                        val finalItemView = newItemView.view
                        // openFeedItem reads the view's tag when the action fires, so that tag
                        // must hold a FeedItem at that time.
                        newItemView.setActionClickListener(0) { v ->
                            openFeedItem(finalItemView, activity, section, v)
                        }
                        pageView.addItemViewHolder(newItemView)
                    }
                }
                return pageView
            }
        }

        private fun openFeedItem(finalItemView: View, activity: FlipboardActivity, section: Section, v: View) {
            // The cast requires the tag to be a FeedItem. The sheet title is taken from the author
            // section link, or from the topic section link when there is no author link, and is
            // null when neither exists.
            val item = finalItemView.tag as FeedItem
            val category = item.authorSectionLink ?: item.topicSectionLink
            SocialActions.showSheet(
                activity, finalItemView, section, item,
                "layout",
                category?.title
            )
        }

        /**
         * Create an ItemView for [FeedItem] `item`.
         *
         * @param inflater
         * LayoutInflater to use when inflating views.
         * @param group
         * The parent view of the item view.
         * @param section
         * The Section associated with the FeedItem.
         * @param group1
         * The Group associated with the FeedItem.
         * @param item
         * The FeedItem to be displayed.
         * @param isFavoriteCover
         * Whether the page is a favorite cover page.
         * @param itemViewFlags
         * Flags denoting how the item will be displayed.
         * @return ItemView for the supplied FeedItem, or a placeholder if no appropriate view is found.
         */
        fun createItemView(
            inflater: LayoutInflater, group: ViewGroup?, section: Section, group1: Group?, item: FeedItem,
            isFavoriteCover: Boolean, itemViewFlags: ItemViewFlags, shouldAutoPlay: Boolean,
            isItemHidden: Boolean, onClickListener: View.OnClickListener,
            onHorizontalPageChange: () -> Unit = {}, reuseShim: Boolean, tracker: SectionTracker?
        ): ItemView {
            // Tries the item predicates in a fixed order. Hidden items come first, then
            // storyboards, then a long chain in which the first match wins. Some branches build
            // nested views by recursive calls with reuseShim set to true. A branch that leaves the
            // view null, or no match at all, ends in an unstyled placeholder.
            var newItemView: ItemView? = null
            val flipboard = FlipboardManager.requireInstance()
            val portrait = flipboard.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val fullBleedCapable = portrait && itemViewFlags.area.fullBleedPortrait || !portrait && itemViewFlags.area.fullBleedLandscape

            // Don't render full bleed under an opaque header
            val renderFullBleed = fullBleedCapable && !itemViewFlags.hasOpaqueHeader

            // Items with a wide aspect ratio use the wide layouts.
            val itemWidth = ViewUtils.screenWidth() * itemViewFlags.area.getWidth(portrait)
            val itemHeight = ViewUtils.screenHeight() * itemViewFlags.area.getHeight(portrait)
            val isWideImage = itemWidth / itemHeight > 1.25
            if (isItemHidden) {
                // A hidden item always becomes a placeholder with the item-hidden text, whatever
                // its type.
                newItemView = PlaceholderItemView(inflater.context, group, LayoutRes.placeholderItem)
                (newItemView.view.findViewById<View>(IdRes.placeholderText) as FLTextIntf)
                    .setText(inflater.context.resources.getString(StringRes.itemHidden))
            } else if (item.isStoryBoard) {
                newItemView = StoryBoardView(inflater.context)
                newItemView.sectionViewUsageTracker = tracker
                newItemView.setViewFlags(itemViewFlags)
                newItemView.setClickListeners(onClickListener, onHorizontalPageChange)
            } else {
                // A round-up that is alone in its group on a phone is wrapped in a
                // SimilarItemsView shim. The recursive call passes reuseShim = true so that it
                // cannot wrap again. It also disables autoplay and the hidden check for the child,
                // and the child is bound right away.
                if (flipboard.isPhone() && group1?.items?.size == 1 && !reuseShim && item.isRoundUp && !isFavoriteCover) {
                    val shim = SimilarItemsView(inflater.context)
                    shim.sectionViewUsageTracker = tracker
                    shim.tag = item
                    val childView = createItemView(
                        inflater, shim, section, group1, item, isFavoriteCover, itemViewFlags,
                        false, false, onClickListener, onHorizontalPageChange, true, tracker
                    )
                    newItemView = shim
                    shim.setChildView(childView)
                    childView.bind(null, section, item)
                } else if (item.isStatus) {
                    newItemView = inflater.inflate(
                        LayoutRes.statusItem, group, false
                    ) as StatusItemView
                } else if (item.isVideo && group1?.template == SectionPageTemplates.FULL_PAGE_VIDEO) {
                    newItemView = VideoItemView2(inflater.context)
                    newItemView.view.tag = item
                } else if (item.isVideo && item.videoService != "youtube" && item.customizerVideoUrl != null) {
                    newItemView = AdVideoItemView(inflater.context)
                } else if (item.isVideo && item.h264URL != null) {
                    newItemView = VideoItemView(inflater.context)
                    newItemView.sectionViewUsageTracker = tracker
                    newItemView.allowAutoPlay = shouldAutoPlay
                    newItemView.tag = item
                } else if (item.isImage) {
                    // Tablet mode uses the tablet layout and tags its image view. Otherwise the
                    // phone layout is used; it can invert, and it shows full bleed only when both
                    // the image size and renderFullBleed allow it.
                    if (flipboard.isTabletMode) {
                        newItemView =
                            inflater.inflate(LayoutRes.imageItemTablet, group, false) as ImageItemViewTablet
                        val imageTablet = newItemView.findViewById<View>(IdRes.image)
                        imageTablet.tag = item
                    } else {
                        newItemView = inflater.inflate(
                            LayoutRes.imageItemPhone, group, false
                        ) as ImageItemViewPhone
                        newItemView.setInverted(itemViewFlags.inverted)
                        newItemView.setIsFullBleed(
                            ImageItemViewPhone.canShowFullBleed(
                                item, itemViewFlags.area.getWidth(
                                    portrait
                                ), itemViewFlags.area.getHeight(portrait)
                            ) && renderFullBleed
                        )
                    }
                } else if (item.isSponsoredStoryboard) {
                    // A sponsored storyboard gets a view only on phones with the matching
                    // template. Otherwise no view is made, and the result is a placeholder.
                    if (flipboard.isPhone() && group1?.template == SectionPageTemplates.SPONSORED_STORYBOARD) {
                        newItemView = SponsoredStoryboardItemView(inflater.context)
                        // The tag holds the referred item when one exists, and the item itself
                        // otherwise.
                        newItemView.view.tag = item.refersTo ?: item
                    }
                } else if (item.isStoryboardSection) {
                    if (flipboard.isPhone() && (isFavoriteCover || group1?.template == SectionPageTemplates.HOME_CAROUSEL)) {
                        // On phone favorite covers and home carousels, the first item of the group
                        // becomes the hero and every later item becomes a cover card. Elsewhere
                        // the sponsored storyboard view is used.
                        if (itemViewFlags.positionInGroup == 0) {
                            newItemView = StoryboardHeroItemView(inflater.context)
                            val newStoryboardHero = newItemView
                            newStoryboardHero.isHomeCarouselCover =
                                group1?.pageType == Group.PageType.FAVORITE_COVER
                            newStoryboardHero.view.tag = item
                        } else {
                            newItemView = StoryboardCoverItemView(inflater.context)
                            newItemView.view.tag = item
                        }
                    } else {
                        newItemView = SponsoredStoryboardItemView(inflater.context)
                        newItemView.view.tag = item
                    }
                } else if (item.isDiscoMod) {
                    // The full-page layout is used only under the discovery module template.
                    val layout: Int = if (group1?.template == SectionPageTemplates.discoveryModuleTemplate) {
                        LayoutRes.discoveryModulePage
                    } else {
                        LayoutRes.discoveryModule
                    }
                    newItemView =
                        DiscoveryModuleHolder(layout, inflater.context, group, tracker)
                } else if (item.isPost || item.isVideo || item.isPromotedAction) {
                    // Posts, videos and promoted actions are laid out in order of precedence:
                    // phone card for a home carousel, then phone card for a favorite cover, then
                    // the numbered layout for numbered sections, then the article views.
                    if (flipboard.isPhone() && group1?.template == SectionPageTemplates.HOME_CAROUSEL) {
                        newItemView = FeedItemCardView(inflater.context)
                        newItemView.setAllowAutoPlay(shouldAutoPlay)
                        newItemView.setHomeCarouselCover(group1?.pageType == Group.PageType.FAVORITE_COVER)
                        newItemView.view.tag = item
                    } else if (flipboard.isPhone() && group1 != null && isFavoriteCover) {
                        newItemView = FeedItemCardView(inflater.context)
                        newItemView.setAllowAutoPlay(shouldAutoPlay)
                        newItemView.setHomeCarouselCover(group1.pageType == Group.PageType.FAVORITE_COVER)
                        newItemView.view.tag = item
                    } else if (section.meta.numbered) {
                        newItemView =
                            inflater.inflate(LayoutRes.postItemEnumerated, group, false) as PostItemEnumeratedView
                        newItemView.setNumber(itemViewFlags.positionInSection)
                        newItemView.view.tag = item
                    } else {
                        // The second item of a community section is not shown full bleed.
                        val isCommunitySecondItem: Boolean =
                            section.isCommunity && itemViewFlags.positionInSection == 1
                        val canFullBleed =
                            (renderFullBleed && item.canShowFullBleedImage(
                                itemViewFlags.area.getWidth(portrait), itemViewFlags.area.getHeight(portrait)
                            ) && !isCommunitySecondItem)
                        if (flipboard.isPhone()) {
                            newItemView = FeedItemCardView2(inflater.context)
                            newItemView.allowAutoPlay = shouldAutoPlay
                            // A gallery post has 12 or more images and is alone on the page. It
                            // never gets mustFullBleed, even when canFullBleed holds.
                            val isGalleryPost =
                                item.imageCount >= 12 && itemViewFlags.itemsOnPage == 1
                            // Full bleed is allowed only for a full-width area at the top, on
                            // pages with one item or three or more items. For example, the top
                            // full-width area of a two-item page stays inset.
                            newItemView.setCanFullBleed(
                                (itemViewFlags.area.getY(portrait) == 0f
                                        && itemViewFlags.area.getWidth(portrait) == 1f
                                        && !isCommunitySecondItem
                                        && (itemViewFlags.itemsOnPage == 1
                                        || itemViewFlags.itemsOnPage >= 3))
                            )
                            if (!isGalleryPost && canFullBleed) {
                                newItemView.setMustFullBleed(true)
                            }
                            newItemView.setIsGalleryPost(isGalleryPost)
                            // The topic tag shows only when the item is alone on the page.
                            newItemView.canShowTopicTag = itemViewFlags.itemsOnPage <= 1
                        } else {
                            newItemView = ArticleItemView(inflater.context)
                            newItemView.mustFullBleed = canFullBleed
                            newItemView.setOneUp(itemViewFlags.itemsOnPage == 1)
                        }
                        newItemView.view.tag = item
                    }
                } else if (item.isAlbum) {
                    if (!item.items.isNullOrEmpty()) {
                        newItemView = inflater.inflate(
                            LayoutRes.albumItem, group, false
                        ) as AlbumItemView
                        newItemView.findViewById<View>(IdRes.image).tag = item
                    }
                } else if (item.isAudio) {
                    // Wide areas, as computed above, take the wide audio layout.
                    newItemView = if (isWideImage) {
                        inflater.inflate(
                            LayoutRes.audioItemWide, group, false
                        ) as AudioView
                    } else {
                        inflater.inflate(
                            LayoutRes.audioItem, group, false
                        ) as AudioView
                    }
                    // setup receives true and renderFullBleed.
                    newItemView.setup(true, renderFullBleed)
                    newItemView.tag = item
                } else if (item.isType("list")) {
                    newItemView = inflater.inflate(
                        LayoutRes.listItem, group, false
                    ) as ListItemView
                } else if (item.isSection) {
                    newItemView =
                        if (isWideImage) {
                            inflater.inflate(
                                LayoutRes.sectionLinkItemWide, group, false
                            ) as SectionLinkItemView
                        } else {
                            inflater.inflate(
                                LayoutRes.sectionLinkItem, group, false
                            ) as SectionLinkItemView
                        }
                    // Full bleed for section links follows renderFullBleed alone, without an
                    // image-size check.
                    newItemView.setIsFullBleed(renderFullBleed)
                    newItemView.view.tag = item
                } else if (item.isSectionCover) {
                    newItemView = inflater.inflate(
                        LayoutRes.sectionCover, group, false
                    ) as SectionCover
                    newItemView.view.tag = item
                } else if (item.isActivityItem) {
                    val activityItemView =
                        inflater.inflate(LayoutRes.activityItem, group, false) as ActivityItemView
                    // This change is made on the caller's flags instance. The recursive call below
                    // then sees an opaque header, so the referred item never renders full bleed.
                    itemViewFlags.hasOpaqueHeader = true // opaque header always on activity item
                    // An activity item must refer to another item, and the nested view is built
                    // for that referred item.
                    val refersTo = item.refersTo!!
                    val itemView = createItemView(
                        inflater, activityItemView, section, group1, refersTo, isFavoriteCover,
                        itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, tracker
                    )
                    newItemView = activityItemView
                    activityItemView.childView = itemView
                    // Both the wrapper and the nested view are tagged with the referred item, so
                    // click handling acts on that item.
                    activityItemView.view.tag = item.refersTo
                    itemView.view.tag = item.refersTo
                } else if (item.isNativeAd && item.flintAd?.sub_type != "magazine") {
                    newItemView = NativeAdItemView2(inflater.context, item.dfpUnifiedNativeAd != null)
                } else if (item.isMraidAd) {
                    // Mraid items reuse the view their ad holder already owns. The holder must
                    // have one. The view is detached from any previous parent because a view can
                    // belong to only one parent.
                    newItemView = item.adHolder?.adView!! as AdItemView2
                    val itemView: View = newItemView.view
                    val container = itemView.parent
                    if (container is ViewGroup) {
                        container.removeView(itemView)
                    }
                } else if (item.isMraidAdx) {
                    newItemView = item.adHolder?.adView!! as BannerAdView
                    // Banner views from the ad holder are flagged as flipping and detached from
                    // any earlier parent before reuse.
                    newItemView.flipping = true

                    val itemView: View = newItemView.view
                    val container = itemView.parent
                    if (container is ViewGroup) {
                        container.removeView(itemView)
                    }
                } else if (item.isRateMe) {
                    newItemView = inflater.inflate(
                        LayoutRes.rateMeItem, group, false
                    ) as RateMeItemView
                } else if (item.isVideoAd) {
                    newItemView = inflater.inflate(
                        LayoutRes.videoAdItem, group, false
                    ) as VideoAdItemView
                    // On pages with more than one item, the video ad view is set to blend.
                    if (itemViewFlags.itemsOnPage > 1) {
                        newItemView.setBlend(true)
                    }
                } else if (item.groupType == "recommendedTopics") {
                    // Recommended topics and recommended magazines are recognized by group type
                    // rather than item type, and both receive the tracker.
                    newItemView = FollowDiscoveryItem(inflater.context, group)
                    newItemView.setCallback(tracker)
                } else if (item.groupType == "recommendedMagazines") {
                    newItemView = MagazineCarouselCard(inflater.context)
                    newItemView.sectionViewUsageTracker = tracker
                }
            }
            if (newItemView != null) {
                // Every real view gets one of two item backgrounds, chosen by the inverted flag.
                // The fallback placeholder below gets neither.
                if (itemViewFlags.inverted) {
                    newItemView.view.setBackgroundResource(DrawableRes.itemBackgroundInverted)
                } else {
                    newItemView.view.setBackgroundResource(DrawableRes.itemBackground)
                }
                return newItemView
            }

            // create an empty placeholder
            return PlaceholderItemView(inflater.context, group, LayoutRes.placeholderItem)
        }
    }
}
