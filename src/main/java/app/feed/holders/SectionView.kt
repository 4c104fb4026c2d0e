/*
 * Keeps a RecyclerView in step with a Section. restoreState subscribes to the section's updates,
 * then rebuildItems turns the section's current items into package items, drops those whose view
 * type has no holder, and hands the list to FeedAdapter, which makes a holder per view type and
 * binds each item with the section. An end marker or error from the section ends the refresh
 * spinner and rebuilds the whole list, while a downward scroll near the end asks for more. The
 * layout manager's scroll state is read from pageState after the first rebuild and written back in
 * onDestroy.
 */
package app.feed.holders

import actions.SectionActionHandler
import actions.SectionSettings
import actions.bindTo
import ads.MagazineActions
import ads.SectionPresenter
import ads.TopicNavigator
import ads.TopicPickerSheet
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.observeOnMainThread
import app.quaravan.QuaraVanView
import app.resources.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.cover.SectionCover
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.NglFeedConfig
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.update
import flipboard.service.updateSection
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardNavigator

/**
 * A section's feed as one scrolling list: each of the section's items becomes a package item (see
 * [FeedPackageItemFactory]) drawn by the holder of its view type. Pulling down refreshes the
 * section, and nearing the end loads more.
 *
 * With showSubsections the list leaves room at its top for the subsections bar
 * (subsectionsBarHeight); onSubsectionClick hears a tapped subsection. pageState keeps the scroll
 * state across pages; an embedded view has no pull-to-refresh.
 */
class SectionView(
        activity: FlipboardActivity,
        model: SectionSettings,
        section: Section,
        navFrom: String,
        showSubsections: Boolean,
        useTabs: Boolean,
        subsectionsBarHeight: Int = 0,
        onSubsectionClick: ((ValidSectionLink) -> Unit)? = null,
        tabSection: Section? = null,
        topicSubsections: List<ValidSectionLink>? = null,
        private val pageState: QuaraVanView.StateHolder? = null,
        private val parentSection: Section? = null,
        feedItem: FeedItem? = null,
        usageFilter: UsageEvent.Filter? = null,
        embedded: Boolean = false
) : SectionPresenter(section, model, navFrom) {

    /**
     * Hears what happens to the ads shown in the feed.
     */
    interface AdListener {
        fun onAdClicked(ad: Ad)
        fun onAdLoaded(ad: Ad, adView: View)
        fun onAdClosed(ad: Ad)
        fun onAdShown(ad: Ad)
    }

    /**
     * Supplies both the RecyclerView and the swipe-refresh layout around it; it is the view shown
     * when embedded, and actionHandler is given it too.
     */
    private val recyclerWrapper = ActivePageRecyclerViewWrapper(activity)
    private val listView: RecyclerView = recyclerWrapper.recyclerView
    private val linearLayoutManager = LinearLayoutManager(activity)
    /**
     * One tracker, built with the usage filter, serves as this presenter's state holder and is
     * handed to each magazine carousel holder.
     */
    private val sectionTracker = SectionTracker(true).apply { setFilter(usageFilter) }
    /**
     * Shared by the action bar's section menu and by every holder created below that takes an
     * action handler, so taps in the list and in the bar go through the same handler.
     */
    private val actionHandler = SectionActionHandler(activity, tabSection, section, onSubsectionClick, model, feedItem,
            recyclerWrapper, null, "layout", null)
    private val adapter = FeedAdapter()

    // The section's action bar (its title and follow button) heads the list of a page of its own.
    private val contentView: View = if (embedded) recyclerWrapper else LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(SectionActionBar(activity).apply {
            setNavFrom(navFrom)
            updateSection(section, tabSection, topicSubsections, false)
            // Shown for one's own or a contributed magazine: a post written there lands in it, then shows here.
            flipComposeButton.setOnClickListener {
                FlipboardNavigator.openComposer(activity, null, section.remoteId, 4861) { _, _, _ -> section.update(false, true) }
            }
            backButton.setOnClickListener { activity.onBackPressedDispatcher.onBackPressed() }
            // Another user's magazine has none of the user's to edit: its overflow is the magazine menu for any reader.
            overflowButton.setOnClickListener {
                // A tab's own section, when given, is what the menu acts on; otherwise it acts on
                // the page's section. For example, a magazine the user doesn't own finds no match
                // in findMagazine and gets the magazine menu, while the user's own gets the
                // section menu.
                val s = tabSection ?: section
                if (s.isMagazine && FlipboardManager.instance.user.findMagazine(s.meta.magazineTarget) == null) {
                    MagazineActions.showMagazineEditMenu(activity, s, UsageEvent.MethodEventData.overflow_menu, navFrom)
                } else actionHandler.showSectionMenu(it, navFrom)
            }
            // A followed topic is personalized as its topic header does it.
            personalizeButton.setOnClickListener {
                // The sheet's callback opens, as a followed topic, the value the sheet passes
                // back, for the tab's section or the page's when there is no tab.
                val s = tabSection ?: section
                TopicPickerSheet.show(activity, s, UsageEvent.MethodEventData.personalize, navFrom) { TopicNavigator.openFollowedTopic(activity, s, navFrom, it) }
            }
        })
        addView(recyclerWrapper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Read from the adapter, so it holds the items of the last rebuild after filtering, not the
     * section's current items.
     */
    override val feedItems: List<FeedItem>
        get() = adapter.items.toFeedItems()

    override fun getAnchorView(): View = contentView

    override fun getRecyclerView() = listView

    override fun getLayoutManager() = linearLayoutManager

    override fun createStateHolder() = sectionTracker

    override fun onScrollIdle() {
        // Both positions are NO_POSITION when nothing is laid out, as in an empty list, and then
        // nothing is reported.
        val first = linearLayoutManager.findFirstVisibleItemPosition()
        val last = linearLayoutManager.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return
        // subList's end is exclusive, hence last + 1: first 3 and last 6 give the four items at 3,
        // 4, 5 and 6. Only a section with an entry in sectionStyles is told.
        model.sectionStyles[section]?.updateVisibleCards(adapter.items.subList(first, last + 1), section, model.selectedSectionId)
    }

    init {
        listView.layoutManager = linearLayoutManager
        listView.adapter = adapter
        if (showSubsections) {
            // Without this the top padding would clip rows as they scroll up; with it they pass
            // under the subsections bar while the first row still starts below it.
            listView.clipToPadding = false
            listView.setPadding(0, subsectionsBarHeight, 0, 0)
        }
        // The refresh listener below is still set, but with the layout disabled no pull can start
        // it.
        recyclerWrapper.swipeRefreshLayout.isEnabled = !embedded
        recyclerWrapper.swipeRefreshLayout.setOnRefreshListener { section.update(false, true) }
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // With 20 items, a last visible position of 15 reaches 20 - 5 and asks; 14 does not.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Five rows before the end the next page is asked for, once per fetch.
                if (dy > 0 && !section.isFetching() && linearLayoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 5) {
                    section.updateSection(true)
                }
            }
        })
    }

    override fun restoreState(bundle: Bundle?) {
        super.restoreState(bundle)
        // Subscribed before the items are read, so an update that ends in between is not missed.
        subscriptions.add(section.updates.hide()
                .bindTo(listView)
                .observeOnMainThread()
                .doOnNext { onItemUpdate(it) }
                .subscribe())
        // The list is filled before the saved layout state is applied, so the saved position lands
        // on real rows.
        rebuildItems()
        pageState?.state?.let { linearLayoutManager.onRestoreInstanceState(it) }
        // A section with no items yet shows the spinner and starts a fetch; the rows appear when
        // onItemUpdate sees its end marker or error.
        if (section.getItems().isEmpty()) {
            recyclerWrapper.swipeRefreshLayout.isRefreshing = true
            section.update(true, true)
        }
    }

    override fun onDestroy() {
        // Saved before super.onDestroy into the holder shared across pages, so the next
        // SectionView restored with the same holder opens at this scroll position.
        pageState?.state = linearLayoutManager.onSaveInstanceState()
        super.onDestroy()
    }

    /**
     * Only the end of a fetch rebuilds the list: items that arrive before its end marker stay
     * unseen until then. A fetch triggered with isEndFlag set leaves the spinner as it is, and any
     * other update is ignored.
     */
    private fun onItemUpdate(update: Section.ItemUpdate) {
        when (update) {
            is Section.ItemUpdate.EndMarker, is Section.ItemUpdate.ErrorLoaded -> {
                recyclerWrapper.swipeRefreshLayout.isRefreshing = false
                rebuildItems()
            }
            is Section.ItemUpdate.FetchTriggered -> if (!update.isEndFlag) recyclerWrapper.swipeRefreshLayout.isRefreshing = true
            else -> Unit
        }
    }

    /**
     * Turns the section's items into package items: a franchise becomes its header, its items and
     * a "see more" row; every other item becomes one package item (or none when it has no view).
     */
    private fun rebuildItems() {
        // Null unless the section's config is an NglFeedConfig; the factory receives it either
        // way.
        val config = section.nglFeedConfig as? NglFeedConfig
        // Items with no valid form are dropped first, so index and count below refer to the valid
        // list.
        val validItems = section.getItems().mapNotNull { it.toValidItem() }
        val packageItems = ArrayList<FeedPackageItem>()
        validItems.forEachIndexed { index, validItem ->
            if (validItem is FranchiseItem && !validItem.showAsSingleItem) {
                packageItems += PackageHeaderItem2(validItem, false)
                validItem.items.forEachIndexed { childIndex, child ->
                    packageItem(child, config, childIndex, validItem.items.size, validItem,
                            if (validItem.numbered) childIndex + 1 else null)?.let { packageItems += it }
                }
                if (validItem.sectionLink != null) packageItems += SeeMorePackageItem(validItem)
            } else {
                // Other items, including franchises shown as one, get their position among all
                // valid items and no franchise or number.
                packageItem(validItem, config, index, validItems.size, null, null)?.let { packageItems += it }
            }
        }
        // The actions footer follows only when something was produced, so an empty feed shows
        // none.
        if (packageItems.isNotEmpty()) packageItems += FeedActionsItem()
        // Inserted after the footer check, so a profile with no items still gets its header.
        if (section.isProfile) packageItems.add(0, ProfileHeaderItem())
        // Filtering happens after the footer check, so that check counts items this filter may
        // still remove.
        adapter.items = packageItems.filter { holderTypes.contains(it.type) }
        // The whole list is replaced and rebound at once; no per-row changes are computed.
        adapter.notifyDataSetChanged()
    }

    /**
     * An item with no display size is made with Size.Undefined; the factory may return null, and
     * then the item gets no row.
     */
    private fun packageItem(item: ValidItem<FeedItem>, config: NglFeedConfig?, index: Int, count: Int,
                            franchiseItem: FranchiseItem<FeedItem>?, numberLabel: Int?): FeedPackageItem? =
            FeedPackageItemFactory.createPackageItem(item.displaySize ?: ValidItem.Size.Undefined, item, section, parentSection,
                    config, index, count, franchiseItem, numberLabel, true)

    private inner class FeedAdapter : RecyclerView.Adapter<PackageViewHolder>() {
        var items: List<FeedPackageItem> = emptyList()

        override fun getItemCount() = items.size

        // The view type is the enum ordinal, which onCreateViewHolder turns back into the enum.
        override fun getItemViewType(position: Int) = items[position].type.ordinal

        override fun onBindViewHolder(holder: PackageViewHolder, position: Int) = holder.bindItem(items[position], section)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageViewHolder {
            // Types left out by holderTypes never get here; any other type needs a branch below,
            // or creating its holder throws.
            val type = ViewTypes.ViewType.values()[viewType]
            return when (type) {
                ViewTypes.ViewType.ITEM_POST_SMALL, ViewTypes.ViewType.ITEM_POST_MEDIUM, ViewTypes.ViewType.ITEM_POST_LARGE,
                ViewTypes.ViewType.ITEM_POST_FULL_PAGE -> GenericItemViewHolder.create(section, type, parent, actionHandler)
                ViewTypes.ViewType.ITEM_STATUS_SMALL, ViewTypes.ViewType.ITEM_STATUS_MEDIUM,
                ViewTypes.ViewType.ITEM_STATUS_SECTION -> StatusItemViewHolder.create(section, type, parent, actionHandler)
                ViewTypes.ViewType.ITEM_IMAGE, ViewTypes.ViewType.ITEM_IMAGE_FULL_PAGE -> ImageItemViewHolder.Factory().create(section, type, parent, actionHandler)
                ViewTypes.ViewType.ITEM_VIDEO_SMALL, ViewTypes.ViewType.ITEM_VIDEO_MEDIUM -> VideoItemViewHolder.create(section, type, parent, actionHandler)
                ViewTypes.ViewType.ITEM_SECTION -> SectionItemViewHolder(section, parent, actionHandler)
                // Native ad storyboards use the same holder as storyboard section items.
                ViewTypes.ViewType.ITEM_SECTION_STORYBOARD, ViewTypes.ViewType.AD_STORYBOARD -> StoryboardSectionItemViewHolder(parent, section, actionHandler)
                ViewTypes.ViewType.ITEM_INTRO -> PackageIntroViewHolder(parent, actionHandler)
                ViewTypes.ViewType.FEED_HEADER_PACKAGE -> PackageHeaderViewHolder(parent, actionHandler)
                ViewTypes.ViewType.FEED_HEADER_MAGAZINE -> MagazineHeaderViewHolder(parent, actionHandler)
                ViewTypes.ViewType.FEED_HEADER_COMMUNITY -> CommunityHeaderViewHolder(parent, actionHandler)
                ViewTypes.ViewType.FEED_HEADER_PROFILE -> ProfileHeaderViewHolder(parent)
                ViewTypes.ViewType.FEED_HEADER_SECTION_COVER -> SectionCoverViewHolder(parent)
                // Of the holders made here, only this one also gets the parent section.
                ViewTypes.ViewType.HOME_CAROUSEL -> SectionCoverHolder(parent, parentSection, section, actionHandler)
                ViewTypes.ViewType.PACKAGE_HEADER -> CondensedPackageViewHolder(parent, actionHandler)
                ViewTypes.ViewType.GROUP_HEADER -> GroupHeaderViewHolder(parent, actionHandler)
                ViewTypes.ViewType.SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)
                ViewTypes.ViewType.SEE_MORE -> FranchiseSeeMoreHolder(parent, actionHandler)
                ViewTypes.ViewType.DIVIDER -> DividerViewHolder(parent)
                ViewTypes.ViewType.HIDDEN_ITEM -> HiddenItemViewHolder(parent, actionHandler)
                ViewTypes.ViewType.FEED_ACTIONS -> ActionsFooterViewHolder(parent, actionHandler)
                ViewTypes.ViewType.FRANCHISE_SINGLE -> SectionLinkViewHolder(parent, actionHandler)
                ViewTypes.ViewType.FRANCHISE_CAROUSEL -> FranchiseCarouselViewHolder(parent, actionHandler)
                // Given the list's height at the moment the holder is created.
                ViewTypes.ViewType.RECOMMENDED_TOPICS -> FollowDiscoveryHolder(parent.context, parent, parent.height)
                // Shares this view's section tracker.
                ViewTypes.ViewType.RECOMMENDED_MAGAZINES -> MagazineCarouselViewHolder.create(parent, sectionTracker, actionHandler)
                else -> throw IllegalArgumentException("No holder for view type $type")
            }
        }
    }

    /** A profile's header: the user's name, and the button that follows or unfollows them (none on the user's own). */
    private class ProfileHeaderViewHolder(parent: ViewGroup) : PackageViewHolder(LinearLayout(parent.context)) {
        private val nameView = TextView(parent.context)
        private val followButton = FollowButton(parent.context)

        init {
            (itemView as LinearLayout).orientation = LinearLayout.VERTICAL
            itemView.addView(nameView)
            itemView.addView(followButton)
        }

        override fun bindItem(packageItem: FeedPackageItem, section: Section) {
            // Binds from the section alone; the package item is not read.
            nameView.text = section.displayTitle
            followButton.setSection(section)
            followButton.setFeedId(section.remoteId)
            followButton.visibility = if (section.canAddToFlipboard(FlipboardManager.instance.user)) View.VISIBLE else View.GONE
        }
    }

    /** A magazine's cover, as its flipping page shows it: it loads the contributors, shows them and opens their list. */
    private class SectionCoverViewHolder(parent: ViewGroup) :
            PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.sectionCover, parent, false)) {
        /**
         * Works only for a CoverPackageItem and a layout whose root is a SectionCover; any other
         * item or root throws a ClassCastException.
         */
        override fun bindItem(packageItem: FeedPackageItem, section: Section) {
            (itemView as SectionCover).bindItem(null, section, (packageItem as CoverPackageItem).getCoverItem().legacyItem)
        }
    }

    companion object {
        /**
         * The view types this list has a holder for; other package items (ads, which need an ad
         * manager, and headers without a view) are left out.
         */
        private val holderTypes = ViewTypes.ViewType.values().toSet() - setOf(
                ViewTypes.ViewType.FEED_HEADER_TODAY,
                ViewTypes.ViewType.AD_VAST, ViewTypes.ViewType.AD_MRAID,
                ViewTypes.ViewType.AD_MRAID_FULL_PAGE, ViewTypes.ViewType.AD_CONSTRUCTED_NATIVE, ViewTypes.ViewType.AD_NO_AD,
                ViewTypes.ViewType.AD_SHADOW)
    }
}
