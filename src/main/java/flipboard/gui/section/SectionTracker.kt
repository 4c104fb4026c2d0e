/*
 * Tracks one viewing session of a section and turns it into analytics events. submitSectionEnter
 * starts the clock and sends the enter events. Callers then report what is on screen through
 * updateVisibleItems or updateVisibleCards, and each item is logged once through AdTracker when it
 * leaves the screen. submitSectionViewed sends the summary event, logs the items still visible and
 * replaces the shared SessionValues with a fresh one. Pause and resume do nothing until
 * submitSectionEnter has marked the session active.
 */
package flipboard.gui.section

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import app.feed.holders.FeedActionsItem
import app.feed.holders.FeedItemHolder
import app.feed.holders.FeedPackageItem
import app.feed.holders.ItemsProvider
import app.feed.holders.NativeAdStoryboardItem
import app.usage.AdTracker
import app.viewhistory.ViewHistoryHelper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import app.rx.EventBus

/**
 * Class that captures various metrics while a section is being viewed,
 * and submits the [UsageEvent] for analytics.
 */
class SectionTracker(
    private val reportsSuccess: Boolean = false,
    private val homeCarousel: Boolean = false,
    private val section: Section? = null,
    private var referringSection: Section? = null,
    private var pendingItem: FeedItem? = null, // the item that we arrived on this section from, if we were the section of the last item we were on
    private var filter: UsageEvent.Filter? = null,   // if you came here from filtering, include that filter
) : ItemDisplayListener {

    /**
     * For existing items, contains the item and a subset of its children that have been seen
     */
    private class ItemValues(val feedItem: FeedItem, val navFrom: String) {
        /**
         * Taken when the entry is created; because updateItemValues reuses an existing entry while
         * its item stays visible, this is the time of first appearance, e.g. created at 10_000 and
         * logged at 14_500 gives 4_500 ms.
         */
        val startTime: Long = SystemClock.elapsedRealtime()
        /**
         * Replaced by setChildItems through updateItemValues, so children get the same
         * appear/disappear logging as top-level items.
         */
        var children: Set<ItemValues> = emptySet()
        /**
         * Filled by addRemoteIds, passed to trackItemViewed when the item leaves the screen, then
         * cleared.
         */
        val remoteIds: MutableSet<String> = mutableSetOf()
        /**
         * Set only by markRoundUpItems and forwarded to trackItemViewed.
         */
        var roundedUp: Boolean = false

        /**
         * Equality uses only feedItem and navFrom, so the timing, children and remote ids never
         * affect set membership.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ItemValues) return false
            if (feedItem != other.feedItem) return false
            if (navFrom != other.navFrom) return false

            return true
        }

        /**
         * Built from the same two fields as equals, keeping hashed sets consistent.
         */
        override fun hashCode(): Int {
            var result = feedItem.hashCode()
            result = 31 * result + navFrom.hashCode()
            return result
        }

        override fun toString(): String {
            return "ItemValues(feedItem=$feedItem, navFrom=$navFrom)"
        }
    }

    companion object {
        /**
         * JvmField exposes the bus to Java as a plain static field rather than through a getter.
         */
        @JvmField
        val listeners = EventBus<SectionKey>()

        /**
         * Forwards the key to the shared bus, so every subscriber of listeners receives it.
         */
        fun post(key: SectionKey) = listeners.post(key)
    }

    /**
     * Per-session state, replaced by a new instance at the end of submitSectionViewed.
     */
    private class SessionValues(
        var sessionStartTime: Long = 0,
        var pausedTime: Long = 0,
        var pausedTimestamp: Long = 0,
        var itemTapCount: Int = 0,
        var flipCount: Int = 0,
        var subActivitiesTime: Long = 0,    // Total time spent in sub-activities
        var reachedEndOfFeed: Boolean = false,
        var paused: Boolean = false,
        var sessionActive: Boolean = false,
        var filter: UsageEvent.Filter? = null,  // Filter applied to the section
    ) {
        /**
         * Reported by getAdCount only while ads is still null.
         */
        var adCount = 0
        /**
         * Stays null until the first addAd; after that getAdCount reports the number of distinct
         * ads instead of adCount.
         */
        var ads: MutableSet<Ad>? = null
        /**
         * Grows by the number of newly appeared items on each update; submitted as flip_count when
         * reportsSuccess is true.
         */
        var totalItems = 0
        /**
         * Keeps logItemDisplay and logItemAction to one call per item per session.
         */
        val displayedItems: HashSet<FeedItem> = HashSet()
        /**
         * Keeps logItemView to one call per item per session, and its size becomes number_items.
         */
        val viewedItems: HashSet<FeedItem> = HashSet()

        // this allows us to point to an item's children, then as they are added to the
        // backing data model, we can ensure they have been seen, along with the parent
        var itemValues : Set<ItemValues> = emptySet()

        /**
         * Compares only the constructor properties; the counters, sets and itemValues are ignored.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SessionValues) return false
            if (sessionStartTime != other.sessionStartTime) return false
            if (pausedTime != other.pausedTime) return false
            if (pausedTimestamp != other.pausedTimestamp) return false
            if (itemTapCount != other.itemTapCount) return false
            if (flipCount != other.flipCount) return false
            if (subActivitiesTime != other.subActivitiesTime) return false
            if (reachedEndOfFeed != other.reachedEndOfFeed) return false
            if (paused != other.paused) return false
            if (sessionActive != other.sessionActive) return false
            if (filter != other.filter) return false

            return true
        }

        override fun hashCode(): Int {
            var result = sessionStartTime.hashCode()
            result = 31 * result + pausedTime.hashCode()
            result = 31 * result + pausedTimestamp.hashCode()
            result = 31 * result + itemTapCount
            result = 31 * result + flipCount
            result = 31 * result + subActivitiesTime.hashCode()
            result = 31 * result + (if (reachedEndOfFeed) 1 else 0)
            result = 31 * result + (if (paused) 1 else 0)
            result = 31 * result + (if (sessionActive) 1 else 0)
            result = 31 * result + (filter?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Values(sessionStartTime=$sessionStartTime, pausedTime=$pausedTime, pausedTimestamp=$pausedTimestamp, itemTappedCount=$itemTapCount, flipCount=$flipCount, subActivitiesTime=$subActivitiesTime, reachedEndOfFeed=$reachedEndOfFeed, paused=$paused, sessionActive=$sessionActive, filter=$filter)"
        }
    }

    /**
     * Every public method reads or writes this one instance, so replacing it starts a new session.
     */
    private var session: SessionValues = SessionValues()

    //this is true if the pending item is sponsored and it is a storyboard
    private val sponsored = pendingItem?.isSponsoredStoryboard == true

    /**
     * An item already viewed this session returns at once, so repeated disappearances are not
     * reported twice.
     */
    private fun logItemView(section: Section?, feedItem: FeedItem, navFrom: String, timeSpent: Long, remoteIds: MutableSet<String>, roundedUp: Boolean) {
        if (session.viewedItems.contains(feedItem)) {
            return
        }

        session.viewedItems.add(feedItem)
        AdTracker.trackItemViewed(section, feedItem, navFrom, roundedUp, sponsored, timeSpent, remoteIds)

        // The stored count goes up before the event is sent, e.g. a stored 2 becomes 3 and the
        // event carries 3.
        if (feedItem.isRateMe) {
            val rateMeShownCount = FlipboardManager.instance.prefs.getInt("rate_me_shown_count", 0) + 1
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
            usageEvent.set(UsageEvent.CommonEventData.type, "rate_app")
            usageEvent.set(UsageEvent.CommonEventData.number_items, rateMeShownCount)
            usageEvent.submit()
            FlipboardManager.instance.prefs.edit().putInt("rate_me_shown_count", rateMeShownCount).apply()
        }
    }

    /**
     * Returns a new set of ItemValues that should replace the existing one, allowing this
     * structure to reflect the currently visible set of items. This logs any items that have
     * disappeared, including their children, while keeping items that are still visible.
     */
    private fun updateItemValues(currentVisibleItems : List<FeedItem>, section: Section?, navFrom: String, itemValues: Set<ItemValues>): Set<ItemValues> {
        // Log any items we don't see any more
        itemValues.filter { it.feedItem !in currentVisibleItems }.forEach {
            // Elapsed time comes from each entry's own start time, measured when the item is found
            // to be gone.
            logItemView(section, it.feedItem, it.navFrom, SystemClock.elapsedRealtime() - it.startTime, it.remoteIds, it.roundedUp)
            it.remoteIds.clear()
            // Children are logged together with their parent, each with its own start time.
            it.children.forEach { child ->
                logItemView(section, child.feedItem, child.navFrom, SystemClock.elapsedRealtime() - child.startTime, child.remoteIds, child.roundedUp)
            }
            // The entry is not carried into the returned set, so its children are released here.
            it.children = emptySet()
        }

        // If it exists already, use the existing structure, which holds its children and start time
        var newItems = 0
        // Each visible item reuses its previous entry or gets a new one, which is counted. E.g.
        // previous {A, B} and visible [B, C]: A is logged, B keeps its start time, C is new and
        // newItems is 1. toSet merges equal entries.
        val newItemValues =
                currentVisibleItems.map { item ->
                    itemValues.find { it.feedItem == item } ?: ItemValues(item, navFrom).also { newItems++ }
                }.toSet()

        addNewItems(newItems)
        return newItemValues
    }

    /**
     * E.g. homeCarousel false and feedType "topic" gives "single_section|topic"; with no section
     * it is just "single_section".
     */
    private fun buildMethodName(): String {
        val carousel = if (homeCarousel) {
            "home_carousel"
        } else {
            "single_section"
        }

        return "$carousel${if (section != null) "|${section.feedType}" else ""}"
    }

    /**
     * Wall time since enter minus paused time, e.g. start 1_000, now 61_000 and 10_000 paused
     * gives 50_000 ms.
     */
    private fun getLayoutTime(): Long {
        return SystemClock.elapsedRealtime() - session.sessionStartTime - session.pausedTime
    }

    /**
     * Adds the time callers recorded for sub-activities on top of the layout time.
     */
    private fun getTimeSpent(): Long {
        return getLayoutTime() + session.subActivitiesTime
    }

    /**
     * Does nothing unless the parent is a currently tracked top-level item; children that drop out
     * of the list are logged.
     */
    fun setChildItems(items: List<FeedItem>, parentItem: FeedItem, section: Section, navFrom: String) {
        session.itemValues.find { it.feedItem == parentItem }?.let {
            it.children = updateItemValues(items, section, navFrom, it.children)
        }
    }

    /**
     * Provide the current, entire list of items as they are visible to track items as they appear and disappear
     */
    @Synchronized
    override fun updateVisibleItems(currentVisibleItems : List<FeedItem>, section: Section, originalNavFrom: String) {
        // Synchronized so that updates from several threads cannot interleave while the set is
        // rebuilt.
        session.itemValues = updateItemValues(currentVisibleItems, section, originalNavFrom, session.itemValues)
    }

    /**
     * Update the visible items from a filtered card list.
     */
    @Synchronized
    fun updateVisibleCards(currentVisibleItems: List<FeedPackageItem>, section: Section, originalNavFrom: String) {
        // An actions card means the end of the feed is on screen; the flag stays set until the
        // session is reset.
        if (currentVisibleItems.any { it is FeedActionsItem }) {
            setReachedEndOfFeed(true)
        }

        // Turns cards into feed items: composite cards contribute all their items, ad cards the
        // item they refer to, other cards nothing.
        val items = currentVisibleItems.filterNot { it is FeedActionsItem }
                .flatMap { item ->
                    when(item) {
                        is ItemsProvider -> {
                            // Gets the underlying feed items from cards that are composed of other cards.
                            item.items.map { it.legacyItem }
                        }
                        is FeedItemHolder<*> -> {
                            // Singular cards
                            listOf(item.item.legacyItem)
                        }
                        is NativeAdStoryboardItem -> {
                            // Ad cards
                            listOf(item.refersToItem)
                        }
                        else -> listOf()
                    }
                }
        // Calls the synchronized updateVisibleItems; the lock is reentrant, so holding it here
        // does not deadlock.
        updateVisibleItems(items, section, originalNavFrom)
    }

    /**
     * Associate a list of additional remote ids with a given [FeedItem]
     */
    fun addRemoteIds(items : List<FeedItem>, parentItem: FeedItem) {
        // Items without a remote id are skipped; if the parent is not tracked, nothing is stored.
        session.itemValues.find { it.feedItem == parentItem }?.let {
            it.remoteIds.addAll(items.mapNotNull { it.remoteid })
        }
    }

    /**
     * Distinct ads win over the plain counter once any ad has been added.
     */
    fun getAdCount(): Int {
        return session.ads?.size ?: session.adCount
    }

    fun getFilter(): UsageEvent.Filter? {
        return session.filter
    }

    fun getFlipCount(): Int {
        return session.flipCount
    }

    /**
     * The JvmName keeps this setter from clashing on the JVM with the setTapCount function below.
     */
    var tapCount: Int
        get() = session.itemTapCount
        @JvmName("assignTapCount") set(value) {
            session.itemTapCount = value
        }

    val isPaused: Boolean
        get() = session.paused

    fun hasReachedEndOfFeed(): Boolean {
        return session.reachedEndOfFeed
    }

    /**
     * Renamed for the same reason, to avoid clashing with setSubActivitiesTime.
     */
    var subActivitiesTime: Long
        get() = session.subActivitiesTime
        @JvmName("assignSubActivitiesTime") set(value) {
            session.subActivitiesTime = value
        }

    fun incrementAdCount() {
        session.adCount++
    }

    fun addNewItems(count: Int) {
        session.totalItems += count
    }

    /**
     * The set is created on first use, which switches getAdCount over to it.
     */
    fun addAd(ad: Ad) {
        if (session.ads == null) {
            session.ads = mutableSetOf()
        }
        session.ads?.add(ad)
    }

    /**
     * Ignored before submitSectionEnter; records when the pause began.
     */
    fun pause() {
        if (!session.sessionActive) {
            return
        }
        session.pausedTimestamp = SystemClock.elapsedRealtime()
        session.paused = true
    }

    /**
     * Adds the length of the pause to pausedTime, e.g. paused at 20_000 and resumed at 25_000 adds
     * 5_000.
     */
    fun resume() {
        if (!session.sessionActive) {
            return
        }
        if (session.pausedTimestamp > 0) {
            session.pausedTime += SystemClock.elapsedRealtime() - session.pausedTimestamp
        }
        session.paused = false
    }

    fun submitSectionViewed(section: Section, navFrom: String) {

        // An open pause is closed first so its duration is counted before the times are read.
        if (session.paused) {
            resume()
        }

        // Without reportsSuccess the current flip counts too, e.g. flipCount 4 sends 5; with it,
        // the total of items seen is sent.
        val numFlips = if (reportsSuccess) session.totalItems else session.flipCount + 1 //increment flip count

        // -1 marks a session that never started (start time 0) or one longer than 43_200_000 ms;
        // time_spent is then left out.
        var timeSpent = if(session.sessionStartTime > 0 && getTimeSpent() <= 12 * 60 * 60 * 1000) getTimeSpent() else -1 // don't send time spent if start time wasn't captured or if time spent is > 12 hours


        val usageEvent = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        // target_id comes from the constructor's section, while section_id comes from the
        // argument.
        usageEvent.set(UsageEvent.CommonEventData.target_id, this.section?.remoteId)
        usageEvent.set(UsageEvent.CommonEventData.partner_id, section.partnerId)
        usageEvent.set(UsageEvent.CommonEventData.item_density_override, section.prominenceType)
        usageEvent.set(UsageEvent.CommonEventData.ad_type, section.selectedTab)
        usageEvent.set(UsageEvent.CommonEventData.referring_section_id, referringSection?.remoteId)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.type, section.feedType)
        usageEvent.set(UsageEvent.CommonEventData.layout_time_spent, getLayoutTime())
        usageEvent.set(UsageEvent.CommonEventData.tap_count, session.itemTapCount)
        // Items still on screen are logged only at the end of this method, so this count does not
        // include them.
        usageEvent.set(UsageEvent.CommonEventData.number_items, session.viewedItems.size)
        usageEvent.set(UsageEvent.CommonEventData.flip_count, numFlips)
        usageEvent.set(UsageEvent.CommonEventData.view_count, getAdCount())
        usageEvent.set(UsageEvent.CommonEventData.method, buildMethodName())

        if (sponsored) {
            usageEvent.set(UsageEvent.CommonEventData.promoted, true)
        }

        // success is 1 when the end of the feed was reached and 0 otherwise.
        if(reportsSuccess) {
            usageEvent.set(UsageEvent.CommonEventData.success, if (hasReachedEndOfFeed()) 1 else 0)
        }

        if (timeSpent < 0) {
            if (FlipLog.main.isEnabled) {
                Log.w(FlipLog.tag, "time_spent in section is too high/low to be accurate")
            }
        } else {
            usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        }

        // Paywall status and access level are added only for sections whose content service has a
        // paywall.
        if (Account.hasPaywall(section.contentService)) {
            val user = FlipboardManager.instance.user
            val contentService = section.contentService
            usageEvent.set(UsageEvent.CommonEventData.partner_paywall_status, user.getAccountStatus(contentService))
            usageEvent.set(UsageEvent.CommonEventData.partner_paywall_access_level, user.getAccountToken(contentService))
        }

        val sessionFilter = getFilter()
        if (sessionFilter != null) {
            usageEvent.set(UsageEvent.CommonEventData.filter, sessionFilter)
        }

        usageEvent.submit()

        // The pending item is reported once; clearing it and the referring section keeps later
        // sessions from sending them again.
        pendingItem?.let {
            AdTracker.submitItemViewed(it, referringSection, reportsSuccess && hasReachedEndOfFeed(), numFlips, 1, timeSpent, navFrom, null, isSponsoredStoryboard = sponsored, filter = filter)
        }
        referringSection = null
        pendingItem = null

        // Sent only when both reportsSuccess and the end-of-feed flag are set.
        if (hasReachedEndOfFeed() && reportsSuccess) {
            val endOfFeedEvent = AdTracker.createUsageEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
            endOfFeedEvent.set(UsageEvent.CommonEventData.method, "never_load_more")
            endOfFeedEvent.submit()
        }

        // An empty list logs every tracked item and child; this must come before the reset because
        // logging checks session.viewedItems.
        updateVisibleItems(listOf(), section, navFrom)
        session = SessionValues()
    }

    /**
     * Must be called first: it activates pause and resume and sets the start time that time_spent
     * needs.
     */
    fun submitSectionEnter(section: Section, navFrom: String) {
        session.sessionActive = true
        session.sessionStartTime = SystemClock.elapsedRealtime()

        val usageEvent = AdTracker.createUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
        usageEvent.set(UsageEvent.CommonEventData.target_id, this.section?.remoteId)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.method, buildMethodName())

        if (sponsored) {
            usageEvent.set(UsageEvent.CommonEventData.promoted, true)
        }

        // The event is submitted with the flag set to true.
        val providedByAndroid = true
        usageEvent.submit(providedByAndroid)

        // The pending item stays set here and is cleared only by submitSectionViewed.
        pendingItem?.let {
            AdTracker.submitItemEnter(it, referringSection, navFrom, null, null, filter = filter)
            ViewHistoryHelper.createAndInsertViewHistoryItem(it)
        }

        // A null title or feed type is simply left out of the bundle sent to analytics.logEvent.
        val bundle = Bundle()
        bundle.putString("item_id", section.remoteId)
        bundle.putString("source", navFrom)
        section.displayTitle?.let { bundle.putString("item_name", it) }
        section.feedType?.let { bundle.putString("content_type", it) }

        FlipboardManager.instance.analytics.logEvent("section_enter", bundle)
    }

    fun setFilter(filter: UsageEvent.Filter?) {
        session.filter = filter
    }

    fun setFlipCount(count: Int) {
        session.flipCount = count
    }

    fun setTapCount(count: Int) {
        session.itemTapCount = count
    }

    fun setReachedEndOfFeed(value: Boolean) {
        session.reachedEndOfFeed = value
    }

    @Synchronized
    override fun markRoundUpItems(roundUpItems : List<FeedItem>) {
        // Only top-level entries tracked right now are marked; children and items that appear
        // later are not.
        session.itemValues.filter { roundUpItems.contains(it.feedItem) }.forEach { it.roundedUp = true }
    }

    fun setSubActivitiesTime(subActivitiesTime: Long) {
        session.subActivitiesTime = subActivitiesTime
    }

    /**
     * Shares displayedItems with logItemAction, so whichever of the two runs first for an item is
     * the only one sent this session.
     */
    fun logItemDisplay(section: Section?, item: FeedItem, displayStyle: String, type: String) {
        if (session.displayedItems.contains(item)) {
            return
        }

        session.displayedItems.add(item)
        // The item count is null when the item has no sub-items.
        AdTracker.trackItemDisplay(section?.remoteId, displayStyle, type, item.items?.size)
    }

    /**
     * Sends an action only when the item has not been displayed or acted on this session, and then
     * marks it as displayed.
     */
    fun logItemAction(section: Section?, item: FeedItem, displayStyle: String, type: String, clickedIndex: Int) {
        if (session.displayedItems.contains(item)) {
            return
        }

        session.displayedItems.add(item)
        AdTracker.trackItemAction(section?.remoteId, displayStyle, type, item, clickedIndex)
    }
}
