/*
 * Builds usage events and submits them for item opens and views, section taps, prompts, deep
 * links, video playback and ads. Most item and section events start from createUsageEvent, which
 * fills in the section id and the item fields. The item-enter builder createEvent adds navigation
 * details on top of that, and the viewed tracker reuses it and switches the action. Many public
 * functions only forward to trackItemOpened or trackItemViewed, leaving some parameters at their
 * defaults. Ad events share adEvent, and ad clicks go on to AdManager3. Nothing is kept between
 * calls except the flags array that the caller passes to trackVideoProgress.
 */
package app.usage

import android.content.Context
import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager3
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

/**
 * Builds and submits the usage events of sections, items, videos, prompts and ads: each event
 * carries the section and item it is about and how the user got there.
 */
object AdTracker {

    /** The ad events, as the ad manager names them. */
    object AdEvent {
        @JvmField
        val IMPRESSION = AdManager3.AdEvent2.IMPRESSION
    }

    /**
     * Returns the object itself, so Java callers can use the static getInstance() as well as
     * AdTracker.INSTANCE.
     */
    @JvmStatic
    val instance: AdTracker
        get() = this

    /** An event about a section and, when given, one of its items; target is the item's service or share target. */
    @JvmStatic
    @JvmOverloads
    fun createUsageEvent(category: EventCategory, action: EventAction, section: Section?, item: FeedItem? = null, target: String? = null, pageNum: Int = -1): UsageEvent {
        // UsageEvent.create takes the action first and the category second, the reverse of this
        // function's parameter order.
        val event = UsageEvent.create(action, category)
        // The section is recorded by its remoteId; a null section leaves section_id unset.
        section?.let { event.set(CommonEventData.section_id, it.remoteId) }
        // All four item fields are set together, and only when an item is given.
        item?.let {
            event.set(CommonEventData.item_id, it.getId())
            event.set(CommonEventData.item_type, it.getType())
            event.set(CommonEventData.item_partner_id, it.getPartnerID())
            event.set(CommonEventData.url, it.getSourceURL())
        }
        // A null target leaves target_id out of the event.
        target?.let { event.set(CommonEventData.target_id, it) }
        // -1 is the "no page" value: page 0 is recorded, and anything below zero is skipped.
        if (pageNum >= 0) {
            event.set(CommonEventData.page_num, pageNum)
        }
        return event
    }

    /**
     * Overloads the item-enter createEvent further down; Kotlin and Java tell them apart by the
     * first parameter type (EventCategory here, FeedItem there).
     */
    @JvmStatic
    @JvmOverloads
    fun createEvent(category: EventCategory, action: EventAction, section: Section?, item: FeedItem? = null, target: String? = null, pageNum: Int = -1): UsageEvent =
        createUsageEvent(category, action, section, item, target, pageNum)

    /**
     * Unlike createEvent, this takes no pageNum, so page_num is never set.
     */
    @JvmStatic
    @JvmOverloads
    fun event(category: EventCategory, action: EventAction, section: Section?, item: FeedItem? = null, target: String? = null): UsageEvent =
        createUsageEvent(category, action, section, item, target)

    @JvmStatic
    fun create(category: EventCategory, action: EventAction, section: Section?): UsageEvent = createUsageEvent(category, action, section)

    @JvmStatic
    @JvmOverloads
    fun createItemUsageEvent(category: EventCategory, action: EventAction, section: Section?, item: FeedItem?, target: String? = null): UsageEvent =
        createUsageEvent(category, action, section, item, target)

    fun createSectionEvent(category: EventCategory, action: EventAction, section: Section?): UsageEvent = createUsageEvent(category, action, section)

    /** The item-enter event: the user opened item from section. */
    @JvmStatic
    @JvmOverloads
    fun createEvent(item: FeedItem, section: Section?, navFrom: String?, method: String?, positionInCarousel: Int = -1, isPromotedItem: Boolean = false, filter: UsageEvent.Filter? = null): UsageEvent {
        // Every item-enter event starts with category item and action enter, plus the section and
        // item fields.
        val event = createUsageEvent(EventCategory.item, EventAction.enter, section, item)
        // nav_from is set even when it is null, while method and filter are set only when
        // non-null.
        event.set(CommonEventData.nav_from, navFrom)
        method?.let { event.set(CommonEventData.method, it) }
        // The carousel position reuses page_num, so position 3 gives page_num 3, and -1 leaves it
        // out.
        if (positionInCarousel >= 0) {
            event.set(CommonEventData.page_num, positionInCarousel)
        }
        if (isPromotedItem) {
            event.set(CommonEventData.promoted, 1)
        }
        filter?.let { event.set(CommonEventData.filter, it) }
        return event
    }

    /** Submits the item-enter event. readerMode is set when the item opened in the reader. */
    @JvmStatic
    @JvmOverloads
    fun trackItemOpened(item: FeedItem, section: Section?, navFrom: String?, method: String?, readerMode: Boolean?, positionInCarousel: Int = -1, isPromotedItem: Boolean = false, filter: UsageEvent.Filter? = null, isAdOnly: Boolean = false) {
        // readerMode maps true to "reader" and false to "web"; null leaves display_style unset.
        val event = createEvent(item, section, navFrom, method, positionInCarousel, isPromotedItem, filter)
        readerMode?.let { event.set(CommonEventData.display_style, if (it) "reader" else "web") }
        // The ad_only type is set here, after the enter event is built, so createEvent callers
        // never get it.
        if (isAdOnly) {
            event.set(CommonEventData.type, "ad_only")
        }
        event.submit()
    }

    /**
     * Forwards without isAdOnly, so the type stays unset.
     */
    @JvmStatic
    @JvmOverloads
    fun logItemOpened(item: FeedItem, section: Section?, navFrom: String?, method: String?, readerMode: Boolean?, positionInCarousel: Int = -1, isPromotedItem: Boolean = false, filter: UsageEvent.Filter? = null) =
        trackItemOpened(item, section, navFrom, method, readerMode, positionInCarousel, isPromotedItem, filter)

    @JvmStatic
    @JvmOverloads
    fun submitItemEnter(item: FeedItem, section: Section?, navFrom: String?, method: String?, readerMode: Boolean?, positionInCarousel: Int = -1, isPromotedItem: Boolean = false, filter: UsageEvent.Filter? = null) =
        trackItemOpened(item, section, navFrom, method, readerMode, positionInCarousel, isPromotedItem, filter)

    @JvmStatic
    @JvmOverloads
    fun trackDetailOpen(item: FeedItem, section: Section?, navFrom: String?, method: String?, readerMode: Boolean?, positionInCarousel: Int = -1, isPromotedItem: Boolean = false, filter: UsageEvent.Filter? = null) =
        trackItemOpened(item, section, navFrom, method, readerMode, positionInCarousel, isPromotedItem, filter)

    /**
     * Unlike the other aliases of trackItemOpened, this one passes isAdOnly through.
     */
    @JvmStatic
    @JvmOverloads
    fun trackButtonItem(item: FeedItem, section: Section?, navFrom: String?, method: String?, readerMode: Boolean?, positionInCarousel: Int = -1, isPromotedItem: Boolean = false, filter: UsageEvent.Filter? = null, isAdOnly: Boolean = false) =
        trackItemOpened(item, section, navFrom, method, readerMode, positionInCarousel, isPromotedItem, filter, isAdOnly)

    /**
     * This overload takes readerMode rather than reading progress, so it forwards to
     * trackItemOpened and submits an enter event.
     */
    @JvmStatic
    @JvmOverloads
    fun trackItemViewed(item: FeedItem, section: Section?, navFrom: String?, method: String?, readerMode: Boolean?, positionInCarousel: Int = -1, isPromotedItem: Boolean = false, filter: UsageEvent.Filter? = null) =
        trackItemOpened(item, section, navFrom, method, readerMode, positionInCarousel, isPromotedItem, filter)

    /** The item-viewed event: how far the user read an item and for how long. */
    @JvmStatic
    @JvmOverloads
    fun trackItemViewed(
        item: FeedItem, section: Section?, reachedEnd: Boolean, flipCount: Int, pageCount: Int, timeSpent: Long, navFrom: String?, method: String?,
        readerModeTapped: Boolean = false, positionInCarousel: Int = -1, isPromotedItem: Boolean = false, filter: UsageEvent.Filter? = null,
        isSponsoredStoryboard: Boolean = false, isAdOnly: Boolean = false,
    ) {
        // Starts from the enter event to keep nav_from, method, page_num, promoted and filter,
        // then switches the action to viewed.
        val event = createEvent(item, section, navFrom, method, positionInCarousel, isPromotedItem, filter)
        event.event_action = EventAction.viewed
        // success is 1 when the reader reached the end of the item and 0 otherwise; pageCount goes
        // into number_items.
        event.set(CommonEventData.success, if (reachedEnd) 1 else 0)
        event.set(CommonEventData.flip_count, flipCount)
        event.set(CommonEventData.number_items, pageCount)
        event.set(CommonEventData.time_spent, timeSpent)
        if (readerModeTapped) {
            event.set(CommonEventData.display_style, "reader")
        }
        // When both flags are true, "ad_only" wins over "sponsored_storyboard".
        if (isSponsoredStoryboard || isAdOnly) {
            event.set(CommonEventData.type, if (isAdOnly) "ad_only" else "sponsored_storyboard")
        }
        event.submit()
    }

    /**
     * This alias and the next one forward neither isSponsoredStoryboard nor isAdOnly, so those
     * stay false.
     */
    @JvmStatic
    @JvmOverloads
    fun logItemViewed(item: FeedItem, section: Section?, reachedEnd: Boolean, flipCount: Int, pageCount: Int, timeSpent: Long, navFrom: String?, method: String?, readerModeTapped: Boolean = false, positionInCarousel: Int = -1, isPromotedItem: Boolean = false, filter: UsageEvent.Filter? = null) =
        trackItemViewed(item, section, reachedEnd, flipCount, pageCount, timeSpent, navFrom, method, readerModeTapped, positionInCarousel, isPromotedItem, filter)

    @JvmStatic
    @JvmOverloads
    fun trackItemViewEnded(item: FeedItem, section: Section?, reachedEnd: Boolean, flipCount: Int, pageCount: Int, timeSpent: Long, navFrom: String?, method: String?, readerModeTapped: Boolean = false, positionInCarousel: Int = -1, isPromotedItem: Boolean = false, filter: UsageEvent.Filter? = null) =
        trackItemViewed(item, section, reachedEnd, flipCount, pageCount, timeSpent, navFrom, method, readerModeTapped, positionInCarousel, isPromotedItem, filter)

    @JvmStatic
    @JvmOverloads
    fun submitItemViewed(item: FeedItem, section: Section?, reachedEnd: Boolean, flipCount: Int, pageCount: Int, timeSpent: Long, navFrom: String?, method: String?, readerModeTapped: Boolean = false, positionInCarousel: Int = -1, isPromotedItem: Boolean = false, filter: UsageEvent.Filter? = null, isSponsoredStoryboard: Boolean = false) =
        trackItemViewed(item, section, reachedEnd, flipCount, pageCount, timeSpent, navFrom, method, readerModeTapped, positionInCarousel, isPromotedItem, filter, isSponsoredStoryboard)

    /**
     * Named arguments skip readerModeTapped, positionInCarousel and isPromotedItem, so they keep
     * their defaults of false, -1 and false.
     */
    @JvmStatic
    @JvmOverloads
    fun trackItemTap(item: FeedItem, section: Section?, reachedEnd: Boolean, flipCount: Int, pageCount: Int, timeSpent: Long, navFrom: String?, method: String?, isAdOnly: Boolean = false, filter: UsageEvent.Filter? = null) =
        trackItemViewed(item, section, reachedEnd, flipCount, pageCount, timeSpent, navFrom, method, filter = filter, isAdOnly = isAdOnly)

    /** The item-viewed event of a feed page: the items seen in section, with their remote ids. */
    @JvmStatic
    fun trackItemViewed(section: Section?, item: FeedItem, navFrom: String?, roundedUp: Boolean, sponsored: Boolean, timeSpent: Long, remoteIds: Collection<String>?) {
        // This is the viewed event for a feed page, built directly rather than from createEvent,
        // so no method, page_num or promoted field is set.
        val event = createUsageEvent(EventCategory.item, EventAction.viewed, section, item)
        event.set(CommonEventData.nav_from, navFrom)
        event.set(CommonEventData.time_spent, timeSpent)
        event.set(CommonEventData.success, if (roundedUp) 1 else 0)
        if (sponsored) {
            event.set(CommonEventData.type, "sponsored")
        }
        // The ids are joined with commas into target_id, for example ["a", "b"] becomes "a,b"; a
        // null collection leaves target_id unset.
        remoteIds?.let { event.set(CommonEventData.target_id, it.joinToString(",")) }
        event.submit()
    }

    @JvmStatic
    fun trackSectionClick(item: FeedItem, section: Section?, navFrom: String?, method: String?, target: String?) {
        // method is passed as it is, null included, whereas createEvent sets it only when
        // non-null.
        createUsageEvent(EventCategory.section, EventAction.enter, section, item, target)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.method, method)
            .submit()
    }

    @JvmStatic
    fun logRoundupItem(section: Section?, item: FeedItem, index: Int) {
        // The roundup index goes into page_num, and only when it is 0 or more.
        createUsageEvent(EventCategory.item, EventAction.enter, section, item, null, index).submit()
    }

    @JvmStatic
    fun trackItemDisplay(sectionId: String?, displayStyle: String?, type: String?, itemCount: Int?) {
        // Only a section id string is at hand, so this builds from UsageEvent.create instead of
        // createUsageEvent; itemCount goes into num_items.
        UsageEvent.create(EventAction.viewed, EventCategory.item)
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.display_style, displayStyle)
            .set(CommonEventData.type, type)
            .set(CommonEventData.num_items, itemCount)
            .submit()
    }

    @JvmStatic
    fun trackItemAction(sectionId: String?, displayStyle: String?, type: String?, item: FeedItem, clickedIndex: Int) {
        // clickedIndex goes into page_num with no check against -1, unlike createUsageEvent.
        UsageEvent.create(EventAction.enter, EventCategory.item)
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.item_id, item.getId())
            .set(CommonEventData.display_style, displayStyle)
            .set(CommonEventData.type, type)
            .set(CommonEventData.page_num, clickedIndex)
            .submit()
    }

    @JvmStatic
    fun trackPromptShown(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        // A prompt shown is a display action in the general category; the matching accept below
        // uses tap.
        UsageEvent.create(EventAction.display, EventCategory.general)
            .set(CommonEventData.type, type)
            .set(CommonEventData.method, method)
            .submit()
    }

    @JvmStatic
    fun trackPromptAccepted(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(EventAction.tap, EventCategory.general)
            .set(CommonEventData.type, type)
            .set(CommonEventData.method, method)
            .submit()
    }

    /** The app was opened by a link: reports the link and the section it leads to. */
    @JvmStatic
    fun trackLaunchDeepLink(intent: Intent?, sectionId: String?, itemId: String?, navFrom: String?) {
        // Without an intent or a data URI, the function returns and nothing is submitted.
        val url = intent?.data?.toString() ?: return
        UsageEvent.create(EventAction.enter, EventCategory.app)
            .set(CommonEventData.url, url)
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.item_id, itemId)
            .set(CommonEventData.nav_from, navFrom)
            .submit()
    }

    /** Reports the app or page that sent the intent which opened an item. */
    @JvmStatic
    fun trackIntentSource(intent: Intent?, sectionId: String?, itemId: String?, item: FeedItem?) {
        // The source prefers the EXTRA_REFERRER_NAME extra and falls back to the intent's package;
        // with neither, nothing is submitted.
        val source = intent?.getStringExtra(Intent.EXTRA_REFERRER_NAME) ?: intent?.`package` ?: return
        UsageEvent.create(EventAction.enter, EventCategory.item)
            .set(CommonEventData.source, source)
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.item_id, itemId)
            .set(CommonEventData.url, item?.getSourceURL())
            .submit()
    }

    /** Playback reached another quarter of the video; viewedFlags marks the quarters reported. */
    @JvmStatic
    fun trackVideoProgress(item: FeedItem, section: Section?, percent: Int, viewedFlags: BooleanArray, navFrom: String?, filter: UsageEvent.Filter?) {
        // Maps the percentage to a quarter index clamped to the array: 60 gives 2, and 100 with
        // four flags gives 4, clamped to 3. The array must not be empty, since coerceIn throws
        // when the upper bound is below zero.
        val quarter = (percent / 25).coerceIn(0, viewedFlags.size - 1)
        // Each quarter is reported at most once for as long as the caller keeps the same flags
        // array.
        if (viewedFlags[quarter]) {
            return
        }
        // The flag is set before submitting, so a repeat call for the same quarter returns early.
        viewedFlags[quarter] = true
        // view_count holds the quarter's starting percentage, for example 50 for quarter 2.
        createUsageEvent(EventCategory.item, EventAction.playback, section, item)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.view_count, quarter * 25)
            .set(CommonEventData.filter, filter)
            .submit()
    }

    @JvmStatic
    fun trackVideoSessionEnd(
        item: FeedItem, section: Section?, timeSpent: Long, quartersViewed: Int, percentage: Int, startMethod: Any?, playbackStarted: Boolean,
        adStarted: Boolean, navFrom: String?, prerollReason: Any?, filter: UsageEvent.Filter?,
    ) {
        // duration holds the percentage watched and view_count holds the number of quarters
        // viewed. preroll_ad is prerollReason when non-null, and otherwise 1 or 0 by adStarted.
        createUsageEvent(EventCategory.item, EventAction.viewed, section, item)
            .set(CommonEventData.time_spent, timeSpent)
            .set(CommonEventData.view_count, quartersViewed)
            .set(CommonEventData.duration, percentage)
            .set(CommonEventData.method, startMethod)
            .set(CommonEventData.success, if (playbackStarted) 1 else 0)
            .set(CommonEventData.preroll_ad, prerollReason ?: if (adStarted) 1 else 0)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.filter, filter)
            .submit()
    }

    /**
     * Returns null when there is no ad.
     */
    @JvmStatic
    fun getAdType(ad: Ad?): String? = ad?.ad_type

    /**
     * Hands the click straight to AdManager3 without building a usage event here.
     */
    @JvmStatic
    fun logAdClick(clickValue: String?, trackingUrls: List<String>?, ad: Ad?, isBriefing: Boolean) =
        AdManager3.logAdClick(clickValue, trackingUrls, ad, isBriefing)

    @JvmStatic
    fun handleAdClick(activity: FlipboardActivity, section: Section?, ad: Ad?, url: String?) =
        AdManager3.handleAdClick(activity, section, ad, url)

    @JvmStatic
    fun logClick(ad: Ad?) {
        // A click event carries only the ad fields from adEvent: no section and no item.
        adEvent(ad, EventAction.click).submit()
    }

    @JvmStatic
    fun logImpression(ad: Ad?, impressionValue: String?, event: AdManager3.AdEvent2?, context: Context?) {
        // imp_event is the AdEvent2 name lowercased, so IMPRESSION gives "impression"; a null
        // event gives null.
        adEvent(ad, EventAction.display)
            .set(CommonEventData.imp_event, event?.name?.lowercase())
            .set(CommonEventData.imp_type, impressionValue)
            .submit()
    }

    /**
     * The base of both ad events; a null ad still yields an event, with null ad_id, ad_type and
     * order_id.
     */
    private fun adEvent(ad: Ad?, action: EventAction): UsageEvent =
        UsageEvent.create(action, EventCategory.ad)
            .set(CommonEventData.ad_id, ad?.ad_id)
            .set(CommonEventData.ad_type, ad?.ad_type)
            .set(CommonEventData.order_id, ad?.orderId)
}
