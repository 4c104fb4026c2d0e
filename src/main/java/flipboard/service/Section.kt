package flipboard.service

import app.common.ResultCallback
import actions.CrashLogger
import flipboard.io.ItemCache
import flipboard.json.JsonUtils
import flipboard.model.AdHints
import flipboard.model.AdMetricValues
import flipboard.model.Metric
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.UserService
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A feed the user can open: its identity and description (the TocSection descriptor, stored in the
 * sections table), its items (kept on disk by ItemCache and fetched by FeedSectionUpdater), its
 * meta (also kept by ItemCache) and its state in the user's list of followed sections.
 */
class Section(descriptor: TocSection) {

    constructor(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean) : this(
        TocSection().also {
            it.remoteid = remoteId
            it.feedType = feedType
            it.title = title
            it.service = service
            it.imageUrl = imageUrl?.let { url -> Image(url) }
            it._private = isPrivate
        })

    constructor(link: FeedSectionLink) : this(TocSection(link.remoteid, link.feedType).also {
        it.title = link.title
        it.service = link.service
        it.imageUrl = link.image
        it._private = link._private
        it.userid = link.userID
    })

    constructor(item: FeedItem) : this(item.section?.remoteid ?: item.remoteid.orEmpty(), item.feedType, item.title, item.service, null, false)

    constructor(userService: UserService) : this("flipboard/curator%2Fprofile%2F" + userService.userid, "profile", userService.name, userService.service, userService.profileImageUrl, false)

    constructor(account: Account) : this(account.userService)

    constructor(topic: TopicInfo) : this(topic.remoteid, topic.feedType, topic.title, topic.service, null, false)

    /** The persisted description of this section. */
    var descriptor: TocSection = descriptor

    val tocSection: TocSection
        get() = descriptor

    /** Row id in the sections table, 0 while not stored. */
    var id: Long = 0
    var position: Int = 0
    var isInToc: Boolean = false
    var needsUpdate: Boolean = false
    var isHome: Boolean = false
    var lastUpdate: Long = 0
    var refreshing: Boolean = false

    @set:JvmName("setForceRefreshValue")
    var forceRefresh: Boolean = false

    fun setForceRefresh(forceRefresh: Boolean) {
        this.forceRefresh = forceRefresh
    }

    var requestedRefresh: Boolean = false
    var isPublished: Boolean = false
    var layoutDensity: String? = null
    var prominenceType: String? = null
    var selectedTab: String? = null
    var hintText: String? = null
    var adMetrics: AdMetricValues? = null
    var noContentDisplayStyle: String? = null
    var referringSectionId: String? = null
    var contributors: List<Commentary>? = null
        private set

    private var locked = false
    private var ephemeral: Boolean? = null
    private var pendingSave = false
    private var tocItemValue: FeedItem? = null
    private var loadedItems: MutableList<FeedItem>? = null
    private var loadedMeta: Meta? = null
    // Listeners and event streams are no data: they stay out of the section's JSON.
    @Transient
    private val listeners = CopyOnWriteArrayList<ResultCallback<Section, SectionMessage, Any>>()
    @Transient
    private val syncCallbacks = CopyOnWriteArrayList<ResultCallback<Section, SectionMessage, Any>>()
    @Transient
    private val sidebarSubject = BehaviorSubject.createDefault<List<SidebarGroup>>(emptyList())
    @Transient
    private val changes = PublishSubject.create<SectionChange>().toSerialized()

    /** Every step of an item load, as FeedSectionUpdater reports it. */
    @Transient
    val updates: Subject<ItemUpdate> = PublishSubject.create<ItemUpdate>().toSerialized()
    @Transient
    val itemEventBus = Bus(updates)

    @get:JvmName("remoteIdValue")
    val remoteId: String
        get() = descriptor.remoteid.orEmpty()

    fun getRemoteId(): String = remoteId

    @get:JvmName("sectionIdValue")
    val sectionId: String
        get() = remoteId

    fun getSectionId(): String = remoteId

    val boardId: String?
        get() = descriptor.boardId

    val image: Image?
        get() = descriptor.imageUrl

    /** The id the server keeps this section's favorite under, when it differs from remoteId. */
    var favoriteRemoteId: String? = null

    val favoriteKey: String
        get() = favoriteRemoteId ?: remoteId

    val authorName: String?
        get() = meta.authorDisplayName ?: meta.authorUsername

    val contentService: String?
        get() = meta.contentService

    val topicImage: Image?
        get() = meta.topicImage

    val websiteKey: String?
        get() = meta.sourceURL

    val nglFeedConfig: Any?
        get() = meta.nglFeedConfig

    val profileUserId: String?
        get() = if (isProfile) userId else null

    val isPrivateSection: Boolean
        get() = isPrivate

    fun getServiceId(): String = service ?: "flipboard"

    fun toTocSection(): TocSection = descriptor

    /** The ad that promoted this section, 0 when none did. */
    var adId: Int = 0
    var adType: String? = null

    val isPromoted: Boolean
        get() = adId > 0

    val isFollowingAuthor: Boolean
        get() = descriptor.isFollowingAuthor

    val partnerId: String?
        get() = meta.partnerId

    /** The id sent to the server: the home section is served as the cover stories feed. */
    val resolvedRemoteId: String
        get() = if (isHome) COVER_STORIES_REMOTE_ID else remoteId

    val title: String?
        get() = descriptor.title

    val service: String?
        get() = descriptor.service

    val serviceName: String?
        get() = service

    val feedType: String?
        get() = descriptor.feedType

    val imageUrl: Image?
        get() = descriptor.imageUrl

    val description: String?
        get() = descriptor.description

    val userId: String?
        get() = descriptor.userid

    fun isPrivate(): Boolean = isPrivate

    @get:JvmName("isPrivateValue")
    val isPrivate: Boolean
        get() = descriptor._private

    @get:JvmName("displayTitle")
    val displayTitle: String
        get() = getDisplayTitle()

    fun getDisplayTitle(): String = title?.takeIf { it.isNotBlank() } ?: remoteId

    // The kind of the section comes from its feed type, else from the shape of its remote id.
    val isCoverStories: Boolean
        get() = remoteId == COVER_STORIES_REMOTE_ID

    fun isTopic(): Boolean = isTopic

    @get:JvmName("isTopicValue")
    val isTopic: Boolean
        get() = feedType == "topic" || remoteId.contains("topic%2F") || remoteId.contains("topic/")

    /** A topic within another (root) topic, such as a favorite feed narrowed from a topic. */
    val isSubtopic: Boolean
        get() = feedType == "subtopic"

    fun isMagazine(): Boolean = isMagazine

    @get:JvmName("isMagazineValue")
    val isMagazine: Boolean
        get() = feedType == "magazine" || remoteId.contains("magazine%2F") || remoteId.contains("magazine/")

    val isBoard: Boolean
        get() = feedType == "board" || remoteId.contains("board%2F")

    val isBoardWithNoRoot: Boolean
        get() = isBoard && meta.rootTopic == null

    val isProfile: Boolean
        get() = feedType == "profile" || remoteId.contains("curator%2Fprofile")

    fun isCommunity(): Boolean = isCommunity

    @get:JvmName("isCommunityValue")
    val isCommunity: Boolean
        get() = feedType == "community" || remoteId.contains("community%2F")

    val isLikesFeed: Boolean
        get() = remoteId.contains("curator%2Flikes")

    fun isTwitter(): Boolean = service == "twitter"

    fun isFacebook(): Boolean = service == "facebook"

    fun isRss(): Boolean = feedType == "rss"

    fun isProfileSection(): Boolean = isProfile

    fun isUserId(userId: String?): Boolean = userId != null && userId == this.userId

    fun isOwnProfile(): Boolean = isOwnProfile

    @get:JvmName("isOwnProfileValue")
    val isOwnProfile: Boolean
        get() = isProfile && isUserId(FlipboardManager.requireInstance().getUser().uid)

    fun isEditable(): Boolean = isMagazine || isBoard

    fun isCustomizable(): Boolean = isBoard || isTopic

    fun isCustomized(): Boolean = isBoard && !isBoardWithNoRoot

    fun isPersonalizable(): Boolean = isTopic && !isDynamicFeed

    fun isSingleSection(): Boolean = descriptor.subsections.isEmpty()

    fun isFavorite(): Boolean = flipboard.io.FavoritesManager.containsSection(this)

    /** Others' magazines, profiles and communities can be reported. */
    fun isReportable(): Boolean = (isMagazine || isProfile || isCommunity) && !isOwnedBy(FlipboardManager.requireInstance().getUser())

    fun canCompose(user: User2): Boolean = isOwnedBy(user) || meta.isMember

    fun canAddToFlipboard(user: User2): Boolean = meta.canAddToFlipboard && !isOwnedBy(user)

    fun isFollowableBy(user: User2): Boolean = meta.canAddToFlipboard && !isOwnedBy(user)

    fun matchesLink(link: FeedSectionLink?): Boolean = link != null && sameRemoteId(link.remoteid, remoteId)

    val isBundle: Boolean
        get() = feedType == "bundle"

    val isDynamicFeed: Boolean
        get() = meta.dynamicFeed

    val isPublicMagazine: Boolean
        get() = isMagazine && !isPrivate

    val isPersonalized: Boolean
        get() = isCoverStories || isHome

    /** Sections made on the client alone are never sent to the server. */
    val isReadOnly: Boolean
        get() = remoteId.isEmpty()

    val isRefreshing: Boolean
        get() = refreshing

    /** A section that reached the end of its feed has nothing more to load. */
    val isBlocked: Boolean
        get() = isEphemeral

    val isLocked: Boolean
        get() = locked

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    val isEphemeral: Boolean
        get() = ephemeral ?: false

    val isEphemeralSet: Boolean
        get() = ephemeral != null

    fun setEphemeral(ephemeral: Boolean) {
        this.ephemeral = ephemeral
    }

    fun setPendingSave(pendingSave: Boolean) {
        this.pendingSave = pendingSave
    }

    fun resetPendingSave() {
        pendingSave = false
    }

    fun hasLocalId(): Boolean = id > 0

    val tocItem: FeedItem?
        get() = tocItemValue

    fun setTocItem(item: FeedItem?) {
        tocItemValue = item
    }

    /** The item that stands for the section on its cover. */
    val coverItem: FeedItem?
        get() = items.firstOrNull { it.isSectionCover() }

    val localId: Long
        get() = id

    /** Followed: the user's section list holds a section with this remote id. */
    fun isFollowing(): Boolean = isFollowing

    @get:JvmName("isFollowingValue")
    val isFollowing: Boolean
        get() = FlipboardManager.requireInstance().getUser().isFollowing(this)

    fun isOwnedBy(user: User2): Boolean = user.isOwnMagazine(this) || isProfile && isUserId(user.uid)

    fun isSameSection(other: Section?): Boolean = other != null && sameRemoteId(remoteId, other.remoteId)

    fun matchesId(id: String?): Boolean = sameRemoteId(remoteId, id)

    fun matchesRemoteId(id: String?): Boolean = sameRemoteId(remoteId, id)

    fun needsAccount(): Boolean = service != null && service != "flipboard"

    fun isLocal(): Boolean = remoteId.startsWith("local/")

    fun isAuthorSection(): Boolean = descriptor.userid != null && isProfile

    fun getMeta(): Meta = meta

    @get:JvmName("metaValue")
    var meta: Meta
        get() = loadedMeta ?: (ItemCache.readMeta(this) ?: Meta()).also { loadedMeta = it }
        set(value) {
            loadedMeta = value
        }

    fun getItems(): List<FeedItem> = items

    /** The section's items, read from the item cache the first time they are asked for; set, the first with an image becomes the TOC item. */
    @get:JvmName("itemsValue")
    var items: List<FeedItem>
        get() = loadedItems ?: ItemCache.readItemsFromDisk(this).toMutableList().also { loadedItems = it }
        set(value) {
            loadedItems = value.toMutableList()
            tocItemValue = value.firstOrNull { it.availableImage != null }
        }

    fun getFlattenedItems(): MutableList<FeedItem> {
        val flattened = ArrayList<FeedItem>()
        for (item in items) {
            val children = item.items
            if (item.isGroup && children != null) flattened.addAll(children) else flattened.add(item)
        }
        return flattened
    }

    fun hasItems(): Boolean = items.isNotEmpty()

    /** The item of the section with [id], else the one cached for the section when it was opened (FeedItemCache). */
    fun findItem(id: String?): FeedItem? = if (id == null) null else getFlattenedItems().firstOrNull { it.id == id } ?: FeedItemCache.findCachedItem(remoteId, id)

    fun getItemById(id: String?): FeedItem? = findItem(id)

    fun isItemHidden(item: FeedItem): Boolean = FlipboardManager.requireInstance().getUser().isItemHidden(item, true)

    fun shouldHideItem(item: FeedItem): Boolean = isItemHidden(item)

    fun matchesHiddenSource(item: FeedItem): Boolean = FlipboardManager.requireInstance().getUser().isItemHidden(item, false)

    fun hasNonCoverItems(): Boolean = items.any { !it.isSectionCover() }

    /** Whether the section holds an item that stands for the section itself. */
    fun hasMatchingItem(): Boolean = items.any { sameRemoteId(it.remoteid, remoteId) }

    fun findNextItemOfType(item: FeedItem, type: String): FeedItem? {
        val flattened = getFlattenedItems()
        val index = flattened.indexOf(item)
        return if (index < 0) null else flattened.drop(index + 1).firstOrNull { it.getType() == type }
    }

    fun findPreviousItemOfType(item: FeedItem, type: String): FeedItem? {
        val flattened = getFlattenedItems()
        val index = flattened.indexOf(item)
        return if (index <= 0) null else flattened.take(index).lastOrNull { it.getType() == type }
    }

    /** Puts ads among the items, after the ones already loaded. */
    fun addAdItems(ads: List<FeedItem>) {
        items = items + ads
    }

    /** The page key of the last item loaded, which asks the server for the page after it. */
    var nextPageKey: String? = null

    fun getPageKey(): String? = nextPageKey

    fun getFirstItem(): FeedItem? = items.firstOrNull()

    fun isFetching(): Boolean = refreshing

    fun isStale(): Boolean = System.currentTimeMillis() - lastUpdate > STALE_AFTER_MS

    fun shouldRefresh(): Boolean = forceRefresh || items.isEmpty() || isStale()

    fun invalidateItems() {
        loadedItems = null
        ItemCache.clearSection(this)
    }

    /** Fetches the items of this section from the server. */
    fun loadSection() {
        FeedSectionUpdater.refreshSection(this, false, false)
    }

    /** Fetches the items when the section holds none yet. */
    fun ensureItemsLoaded() {
        if (!hasItems()) loadSection()
    }

    @get:JvmName("sidebarGroupsValue")
    val sidebarGroups: List<SidebarGroup>
        get() = sidebarSubject.value ?: emptyList()

    fun getSidebarGroups(): List<SidebarGroup> = sidebarGroups

    fun hasProfileGroup(): Boolean = sidebarGroups.any { it.groupId == "profile" }

    fun getMetric(type: String): Observable<rx.Result<Metric>> =
        sidebarSubject.map { groups -> rx.Result(groups.flatMap { it.metrics }.firstOrNull { it.type == type }) }

    val sidebarGroupsObservable: Observable<List<SidebarGroup>>
        get() = sidebarSubject

    val hasSidebar: Boolean
        get() = sidebarGroups.isNotEmpty()

    fun handleSidebarItem(item: FeedItem) {
        val group = JsonUtils.fromJson(JsonUtils.toJson(item), SidebarGroup::class.java) ?: return
        sidebarSubject.onNext(sidebarGroups.filter { it.groupId != group.groupId } + group)
        ItemCache.saveSidebarToDisk(this)
    }

    fun loadContributors() {
        FlipboardManager.requireInstance().flapClient.client.getMagazineContributors(remoteId)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ response ->
                contributors = response.contributors
                sectionEvents.onNext(SectionEvent.ContributorsLoaded(this))
            }, { error -> CrashLogger.logException(error, "sectionId=$remoteId") })
    }

    /**
     * Takes a contributor off the magazine [magazineTarget]: the contributor's entry [contributor]
     * among the magazine's commentary is removed, and [callback] hears how it went.
     */
    fun removeContributorFromMagazine(magazineTarget: String, contributor: Commentary, callback: ApiRequests.RequestCallback<Map<String, Any>>) {
        FlipboardManager.requireInstance().flapClient.client.removeReply(magazineTarget, contributor.id)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.success) {
                    contributors = contributors?.filter { it !== contributor }
                    callback.onSuccess(response.result.orEmpty())
                } else {
                    callback.onFailure(response.errormessage ?: "")
                }
            }, { error -> callback.onFailure(error.message ?: "") })
    }

    /** Writes the section row and its items and meta to disk. */
    fun saveSectionWithDefault() {
        if (pendingSave) {
            return
        }
        ItemCache.saveItemsToDisk(this, true)
        ItemCache.saveMetaToDisk(this)
        if (hasLocalId()) {
            FlipboardManager.requireInstance().getUser().saveSection(this)
        }
    }

    fun saveChanges() = saveSectionWithDefault()

    fun addListener(listener: ResultCallback<Section, SectionMessage, Any>) {
        listeners.add(listener)
    }

    fun removeListener(listener: ResultCallback<Section, SectionMessage, Any>) {
        listeners.remove(listener)
    }

    fun addObserver(listener: ResultCallback<Section, SectionMessage, Any>) = addListener(listener)

    fun removeObserver(listener: ResultCallback<Section, SectionMessage, Any>) = removeListener(listener)

    /** A sync callback hears the messages of one update and is dropped when that update ends. */
    fun addSyncCallback(callback: ResultCallback<Section, SectionMessage, Any>) {
        syncCallbacks.add(callback)
    }

    fun postMessage(message: SectionMessage, arg: Any?) {
        for (listener in listeners) listener.onResult(this, message, arg)
        for (callback in syncCallbacks) callback.onResult(this, message, arg)
        if (message == SectionMessage.END_UPDATE) {
            syncCallbacks.clear()
        }
    }

    fun notifyChange(change: SectionChange) {
        changes.onNext(change)
    }

    val sectionChangedObservable: Observable<SectionChange>
        get() = changes

    override fun toString(): String = "Section[$remoteId: $title]"

    /** What the section keeps besides its items: masthead, author, magazine and ad details. */
    class Meta {
        @Transient
        var modified: Boolean = false
        var noItemsText: String? = null
        var mastheadLogoLight: Image? = null
        var mastheadLogoDark: Image? = null
        var mastHeadAvatarLight: Image? = null
        var numbered: Boolean = false
        var topicImage: Image? = null
        var magazineContributorsCanInviteOthers: Boolean = false
        var contentService: String? = null
        var partnerId: String? = null
        var ecommerceCheckoutURL: String? = null
        var campaignTarget: String? = null
        var authorDisplayName: String? = null
        var authorUsername: String? = null
        var authorImage: Any? = null
        var verifiedType: String? = null
        var magazineTarget: String? = null
        var magazineVisibility: String? = null
        var canAddToFlipboard: Boolean = true
        var canShare: Boolean = true
        var isMember: Boolean = false
        var authorDescription: String? = null
        var joinTarget: String? = null
        var reason: Any? = null
        var reasonSimple: FeedItem.Reason? = null
        var sponsoredAuthor: Any? = null
        var adHints: AdHints? = null
        var sourceURL: String? = null
        var videoIcon: Boolean = false
        var rootTopic: String? = null
        var dynamicFeed: Boolean = false
        var profileSectionLink: FeedSectionLink? = null
        var nglFeedConfig: Any? = null
        var lastShownFollowDiscoveryTimeMillis: Long = 0
    }

    enum class SectionMessage {
        IN_PROGRESS, EXCEPTION, END_UPDATE, ACCEPT_INVITE
    }

    /** The steps of one item load; isEndFlag is true for a load-more. */
    sealed class ItemUpdate(val isEndFlag: Boolean) {
        class FetchTriggered(isLoadMore: Boolean) : ItemUpdate(isLoadMore)
        class CacheMarker(isLoadMore: Boolean) : ItemUpdate(isLoadMore)
        class BeginningMarker(isLoadMore: Boolean) : ItemUpdate(isLoadMore)
        class MiddleMarker(isLoadMore: Boolean) : ItemUpdate(isLoadMore)
        class ItemLoaded(isLoadMore: Boolean, val item: FeedItem) : ItemUpdate(isLoadMore)
        class MessageLoaded(val message: String?) : ItemUpdate(false)
        class EndMarker(isLoadMore: Boolean) : ItemUpdate(isLoadMore)
        class ErrorLoaded(isLoadMore: Boolean, val error: Throwable?) : ItemUpdate(isLoadMore)
    }

    sealed class SectionEvent(val section: Section) {
        class SectionSaved(section: Section) : SectionEvent(section)
        class SectionUpdated(section: Section) : SectionEvent(section)
        class MetaModified(section: Section) : SectionEvent(section)
        class ContributorsLoaded(section: Section) : SectionEvent(section)
    }

    sealed class SectionChange {
        class InviteAccepted(val invite: Invite) : SectionChange()
    }

    /** Hands out the events posted to a subject. */
    class Bus<T : Any>(private val subject: Subject<T>) {
        fun events(): Observable<T> = subject

        fun post(event: T) = subject.onNext(event)
    }

    object Factory {
        @JvmStatic
        fun sameRemoteId(first: String?, second: String?): Boolean = Section.sameRemoteId(first, second)

        @JvmStatic
        fun isSameRemoteId(first: String?, second: String?): Boolean = Section.sameRemoteId(first, second)
    }

    companion object {
        const val HOME_REMOTE_ID = "home"
        const val COVER_STORIES_REMOTE_ID = "auth/flipboard/coverstories"

        /** Items older than this are refreshed when the section is shown again. */
        private const val STALE_AFTER_MS = 60 * 60 * 1000L

        /** Every section event, for all sections. */
        @JvmField
        val sectionEvents: Subject<SectionEvent> = PublishSubject.create<SectionEvent>().toSerialized()

        @JvmField
        val sectionEventsBus = Bus(sectionEvents)

        @JvmField
        val eventBus = sectionEventsBus

        /** Remote ids match with or without the "auth/" prefix and URL encoding. */
        @JvmStatic
        fun sameRemoteId(first: String?, second: String?): Boolean =
            first != null && second != null && normalize(first) == normalize(second)

        @JvmStatic
        fun matchesRemoteId(first: String?, second: String?): Boolean = sameRemoteId(first, second)

        @JvmStatic
        fun topicIdsMatch(first: String?, second: String?): Boolean = sameRemoteId(first, second)

        private fun normalize(remoteId: String): String =
            remoteId.removePrefix("auth/").replace("%2F", "/").replace("%2f", "/")

        /** Reads the section of the current row of a sections query. */
        @JvmStatic
        fun fromDatabase(bundle: StorageBundle): Section? {
            val descriptor = bundle.getBlob("descriptor")?.let { JsonUtils.fromBytes(it, TocSection::class.java) } ?: return null
            return Section(descriptor).apply {
                id = bundle.getLong("id")
                position = bundle.getInt("pos")
            }
        }
    }
}

/** Loads the next page of items of the section. */
fun Section.updateSection(isNgl: Boolean) = FeedSectionUpdater.loadMore(this, isNgl)

/** Fetches the items of the section again. */
fun Section.update(wasAutoRefresh: Boolean, isNgl: Boolean) = FeedSectionUpdater.refreshSection(this, wasAutoRefresh, isNgl)

/** Pins the section among the user's favorites, or unpins it. */
fun Section.pin(pinned: Boolean) {
    if (pinned) {
        flipboard.io.FavoritesManager.addFavorite(this, "pin").subscribe()
    } else {
        flipboard.io.FavoritesManager.removeFavorite(this, "pin").subscribe()
    }
}
