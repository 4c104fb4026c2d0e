/*
 * Keeps the user's carousel favorites in step across a file cache, the server and an in-memory set
 * of Section objects. loadFavorites reads the cached list under the "favorites" key and uses it
 * when its version is at least the stored "version". Otherwise it fetches from the server, caches
 * the result and posts a Loaded event on events. Add, move and remove calls run on the IO
 * scheduler, then drop the cached list and reload through loadFavorites. Opt-in, opt-out and sync
 * instead cache the returned list directly, and toSection fills the in-memory set as lists are
 * mapped.
 */
package flipboard.io

import actions.TimeFormatter
import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.MessageStateException
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import io.reactivex.rxjava3.core.Observable
import com.google.gson.reflect.TypeToken
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.rx.EventBus
import observers.ObserverAdapter
import rx.Result
import java.util.concurrent.TimeUnit

object FavoritesManager {
    @JvmField
    val events = EventBus<FavoritesState>()

    /**
     * Sections built by toSection; it grows as lists are mapped, loses sections on successful
     * removes and is emptied by clear.
     */
    private var favorites: Set<Section> = setOf()
    /**
     * Size of the favorites list from the last loadFavorites mapping, not of the in-memory set,
     * which can also hold opt-outs and sections from earlier loads.
     */
    var favoritesCount = 0
        private set

    init {
        // Refreshes topic info when loaded favorites contain subtopics without a root topic.
        events.observe<FavoritesState>()
            .filter { it is FavoritesState.Loaded && it.favoritesAndOptOuts.userFavorites.any { it.isSubtopic && it.meta.rootTopic == null } }
            .throttleFirst(3, TimeUnit.SECONDS)
            .doOnNext {
                // Fire-and-forget refresh on IO; throttleFirst above lets at most one through in
                // any 3-second window, however many matching Loaded events arrive.
                FlipboardManager.instance.flapClient.refreshTopicInfo()
                    .subscribeOnIo()
                    .subscribe(ObserverAdapter())
            }
            .subscribe()
    }

    /**
     * Loads favorites and opt outs from the cache or, when the cache is outdated, from the
     * server, and notifies listeners when they came from the server.
     */
    @JvmStatic
    fun loadFavorites(): Observable<FavoritesAndOptOuts> {
        // Logged-out users get an empty result without touching the cache or server, and no event
        // is posted.
        return if (!FlipboardManager.instance.user.isLoggedIn) {
            Observable.just(FavoritesAndOptOuts(emptyList(), emptyList()))
        } else {
            // Captured by both lambdas below: the server branch sets it, and the main-thread
            // doOnNext reads it to decide whether to post Loaded.
            var isFromServer = false
            // fromCallable defers the cache read until subscription, and subscribeOnIo on the next
            // line moves it off the calling thread.
            val loadUserFavoritesFromCache = Observable.fromCallable { loadFavoritesFromCache() }
            val syncWithServer = loadUserFavoritesFromCache.subscribeOnIo()
                .flatMap {
                    val cached = it.get()
                    // The cache wins only when it holds a list whose version is at least the
                    // stored one; e.g. cached 5 against stored 5 uses the cache, while cached 4
                    // against stored 5 goes to the server.
                    if (cached?.value != null && cached.version >= favoritesVersion()) {
                        Observable.just(cached)
                    } else {
                        val api = FlipboardManager.instance.flapClient.api
                        // The request sends the stored version and the local time in seconds.
                        val request = api.getCarouselFavorites(favoritesVersion(), TimeFormatter.getLocalTimeInSeconds())
                        request.map {
                            FavoritesWithVersion(
                                it.results,
                                it.optOut?.feedSections,
                                it.version
                            )
                        }
                            .doOnNext {
                                // A response without results is neither cached nor versioned, but
                                // still counts as from the server, so a Loaded event with an empty
                                // list is posted.
                                if (it.value != null) {
                                    val userDataCache = getUserDataCache()
                                    userDataCache.put("favorites", it)
                                    saveFavoritesVersion(it.version)
                                }
                                isFromServer = true
                            }
                            .onErrorReturn {
                                // On any request error, falls back to the cached result even if
                                // outdated, or to an empty list stamped with the stored version;
                                // isFromServer stays false, so no event is posted.
                                if (cached == null) {
                                    FavoritesWithVersion(emptyList(), emptyList(), favoritesVersion())
                                } else {
                                    cached
                                }
                            }
                    }
                }

            // Mapping runs on the main thread, and toSection adds each mapped section to the
            // in-memory set as a side effect.
            val setupObservable = syncWithServer
                .observeOnMainThread()
                .map {
                    val freshFavorites = it?.value?.map { toSection(it) } ?: emptyList()
                    val optOuts = it?.optOut?.map { toSection(it) } ?: emptyList()
                    // Counts favorites only; opt-outs are left out.
                    favoritesCount = freshFavorites.size
                    FavoritesAndOptOuts(freshFavorites, optOuts)
                }.doOnNext {
                    // Cache hits and error fallbacks return quietly, so only fresh server data
                    // reaches subscribers of events.
                    if (isFromServer) {
                        events.post(FavoritesState.Loaded(it))
                    }
                }
            setupObservable
        }
    }

    /**
     * Returns every entry of the shared user-data cache, not only favorites.
     */
    @JvmStatic
    fun getUserDataCacheContents() = getUserDataCache().getAll()

    private fun loadFavoritesFromCache(): Result<FavoritesWithVersion> {
        // A Gson TypeToken subclass captures the full FavoritesWithVersion type for the read call.
        val type = object : TypeToken<FavoritesWithVersion>() {}.type
        try {
            val userDataCache = getUserDataCache()
            val favorites: FavoritesWithVersion? =
                userDataCache.read("favorites", type)
            // Walks the list with an empty body inside the try, so any exception raised while
            // iterating lands in the catch and yields an empty Result.
            favorites?.value?.forEach {}

            return Result(favorites)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return Result(null)
    }

    /**
     * Defaults to 0 when no version was saved, e.g. after clear.
     */
    @JvmStatic
    fun favoritesVersion() = getUserDataCache().get("version", Int::class.java) ?: 0

    /**
     * On failure, caches any favorites list the server returned and then errors the stream, with
     * MessageStateException when the carousel limit is reached and IllegalStateException
     * otherwise, so flatMap never runs. On success it drops the cached list and reloads from the
     * server.
     */
    private fun handleAddResponse(m: Observable<AddFavoritesResponse>): Observable<FavoritesAndOptOuts> {
        return m.subscribeOnIo()
            .doOnNext {
                if (!it.success) {
                    it.favorites?.let { response ->
                        val cache = getUserDataCache()
                        cache.put(
                            "favorites",
                            FavoritesWithVersion(
                                response.results,
                                response.optOut?.feedSections,
                                response.version
                            )
                        )
                        saveFavoritesVersion(response.version)
                    }
                    throw if (it.maxReached) {
                        MessageStateException("Add favorites failed. Home Carousel limit reached!")
                    } else {
                        IllegalStateException("Add favorites failed.")
                    }
                }
            }.flatMap {
                clearAndRefreshFavorites()
            }
    }

    // Caches a returned favorites list and broadcasts the reloaded favorites.
    private fun cacheFavoritesResponse(m: Observable<FavoritesResponse>): Observable<FavoritesResponse> {
        return m.doOnNext {
            if (it.results != null) {
                val cache = getUserDataCache()
                cache.put(
                    "favorites",
                    FavoritesWithVersion(
                        it.results,
                        it.optOut?.feedSections,
                        it.version
                    )
                )
                saveFavoritesVersion(it.version)
                // The saved version now equals the cached one, so this reload takes the cache path
                // and posts nothing itself, which is why Loaded is posted explicitly here; none of
                // this runs until the caller subscribes.
                loadFavorites()
                    .doOnNext {
                        events.post(FavoritesState.Loaded(it))
                    }
                    .subscribe(ObserverAdapter())
            }
        }
    }

    /**
     * Builds a favorite or unfavorite usage event; ad_id is set only when positive, while ad_type
     * and referring_section_id are always set.
     */
    private fun logFavoriteEvent(section: Section, action: EventAction, navFrom: String) {
        val event = UsageEvent.create(action, EventCategory.section)
        event.set(CommonEventData.section_id, section.remoteId)
        event.set(CommonEventData.nav_from, navFrom)
        event.set(CommonEventData.type, section.feedType)
        if (section.adId > 0) {
            event.set(CommonEventData.ad_id, section.adId)
        }
        event.set(CommonEventData.ad_type, section.adType)
        event.set(CommonEventData.referring_section_id, section.referringSectionId)
        event.submit()
    }

    @JvmStatic
    fun moveFavorite(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> {
        // The reply itself is not inspected; the cached list is dropped and the favorites are
        // reloaded from the server.
        return FlipboardManager.instance.flapClient.api.moveCarouselFavorite(favoritesVersion(), fromIndex, toIndex)
            .subscribeOnIo()
            .flatMap { clearAndRefreshFavorites() }
    }

    /**
     * Trims memory only when the server reports success; the reload that follows rebuilds the list
     * either way.
     */
    private fun onFavoritesRemoved(sectionsToRemove: List<Section>, result: FlapObjectResult<*>) {
        if (result.success) {
            synchronized(this) { favorites = favorites - sectionsToRemove.toSet() }
        }
    }

    @JvmStatic
    fun saveFavoritesVersion(version: Int) {
        getUserDataCache().put("version", version)
    }

    private fun toSection(section: FeedSection): Section {
        // Prefers a non-empty todayFeed id, else remoteid; e.g. an empty todayFeed falls back to
        // remoteid.
        val sectionId = section.todayFeed
            ?.takeIf { it.isNotEmpty() } ?: section.remoteid

        // Reuses the user's own section, then an already mapped favorite, and builds a new Section
        // from the feed data only when neither exists; the apply below sets favoriteRemoteId and
        // masthead meta on whichever object was returned.
        val sectionFromUser = (FlipboardManager.instance.user.findSectionByRemoteId(sectionId)
            ?: favorites.firstOrNull { it.remoteId == sectionId }
            ?: TocSection(sectionId, section.feedType).apply {
                set_private(section._private)
                service = section.service
                title = section.title
                description = section.description
                setImage(section.image)
                boardId = section.boardId
                subsections = section.subsections ?: emptyList()
                // Becomes true only when the feed section has a non-empty todayFeed id.
                todayFeed = !(section.todayFeed.isNullOrEmpty())
            }.let(::Section))
            .apply {
                // Keeps the feed's remoteid even when the section was found by its todayFeed id.
                favoriteRemoteId = section.remoteid
                meta.apply {
                    mastheadLogoLight = section.mastheadLogoLight
                    mastheadLogoDark = section.mastheadLogoDark
                    dynamicFeed = section.dynamicFeed
                    mastHeadAvatarLight = section.mastheadAvatarImageLight
                }
            }

        // Every mapped section joins the in-memory set, including opt-outs, since loadFavorites
        // maps both lists through here.
        synchronized(this) { favorites = favorites + sectionFromUser }

        return sectionFromUser
    }

    @JvmStatic
    fun addFavorite(sectionToAdd: Section, from: String): Observable<FavoritesAndOptOuts> {
        // Logged before the request is made, so the event is recorded even if the add fails.
        logFavoriteEvent(sectionToAdd, EventAction.favorite, from)
        return FlipboardManager.instance.flapClient.api
            .addCarouselFavoriteSection(favoritesVersion(), sectionToAdd.remoteId, sectionToAdd.title, sectionToAdd.image?.largestAvailableUrl)
            .let(::handleAddResponse)
    }

    @JvmStatic
    fun addFavorites(sectionsToAdd: List<Section>, from: String): Observable<FavoritesAndOptOuts> {
        // One usage event per section, then a single batched server call with their remote ids.
        sectionsToAdd.forEach { logFavoriteEvent(it, EventAction.favorite, from) }
        return FlipboardManager.instance.flapClient.api
            .addCarouselFavorites(favoritesVersion(), sectionsToAdd.map { it.remoteId })
            .let(::handleAddResponse)
    }

    @JvmStatic
    fun clear() {
        // Wipes the whole user-data cache, the stored version included, so the next load asks the
        // server with version 0; favoritesCount is left unchanged.
        getUserDataCache().clear()
        favorites = emptySet()
    }

    /**
     * Removing only the favorites entry keeps the stored version but empties the cached read, so
     * loadFavorites fetches from the server and posts Loaded.
     */
    private fun clearAndRefreshFavorites() = getUserDataCache().remove("favorites").let { loadFavorites() }

    /**
     * Searches only the in-memory set, so it finds sections only after a load has mapped them.
     */
    @JvmStatic
    fun findFavorite(sectionId: String) =
        favorites.firstOrNull { it.matchesId(sectionId) }

    @JvmStatic
    fun favoritesForService(service: String) =
        (favorites.filter { it.service == service })

    // The names other callers use for the members around them.
    val instance get() = this
    val userData get() = favorites
    fun allFavorites() = favorites.toList()
    fun getFavorites() = loadFavorites()
    fun reload() = reloadFavorites()
    fun isFavorite(remoteId: String) = containsRemoteId(remoteId)
    fun refreshIfLoggedIn() = syncFavorites()

    /**
     * Fire-and-forget reload; errors go to ObserverAdapter.
     */
    fun reloadFavorites() {
        clearAndRefreshFavorites().subscribe(ObserverAdapter())
    }

    fun countDynamicFeeds() = favorites.count { it.meta.dynamicFeed }

    fun nonDynamicFavoritesCount() = favorites.filter { !it.meta.dynamicFeed }.size

    /**
     * The count from the last mapping, which can differ from the in-memory set size.
     */
    fun loadedFavoritesCount() = favoritesCount

    fun containsSection(section: Section) = favorites.any { it.isSameSection(section) }

    fun containsRemoteId(remoteId: String) = favorites.any { it.remoteId == remoteId }

    /**
     * Sends favoriteKey with no version; once subscribed, cacheFavoritesResponse caches the
     * returned list and broadcasts it.
     */
    fun optOut(section: Section) =
        FlipboardManager.instance.flapClient.api
            .optOutAddCarouselFavorites(listOf(section.favoriteKey))
            .subscribeOnIo()
            .let(::cacheFavoritesResponse)

    fun removeFavorite(sectionToRemove: Section, navFrom: String) =
        removeFavorites(listOf(sectionToRemove), navFrom)

    /**
     * The request runs on IO; onFavoritesRemoved trims memory on success, then the cached list is
     * dropped and reloaded from the server.
     */
    fun removeFavorites(sectionsToRemove: List<Section>, navFrom: String): Observable<FavoritesAndOptOuts> {
        sectionsToRemove.forEach { logFavoriteEvent(it, EventAction.unfavorite, navFrom) }
        return FlipboardManager.instance.flapClient.api
            .removeCarouselFavorites(favoritesVersion(), sectionsToRemove.map { it.favoriteKey })
            .subscribeOnIo()
            .doOnNext { result -> onFavoritesRemoved(sectionsToRemove, result) }
            .flatMap { clearAndRefreshFavorites() }
    }

    /**
     * Same flow as optOut, through the endpoint that reverses it.
     */
    fun optIn(section: Section) =
        FlipboardManager.instance.flapClient.api
            .optOutRemoveCarouselFavorites(listOf(section.favoriteKey))
            .subscribeOnIo()
            .let(::cacheFavoritesResponse)

    /**
     * Logged-out users skip the request; otherwise the fetched list replaces the cache and Loaded
     * is posted through cacheFavoritesResponse.
     */
    fun syncFavorites() {
        val ld = FlipboardManager.instance
        if (ld.user.isLoggedIn) {
            ld.flapClient.api
                .getCarouselFavorites(favoritesVersion(), TimeFormatter.getLocalTimeInSeconds())
                .subscribeOnIo()
                .let(::cacheFavoritesResponse)
                .subscribe(ObserverAdapter())
        }
    }

    /**
     * Topics match on their own remoteId, subtopics on their meta rootTopic, and anything else
     * never matches; e.g. a subtopic with no rootTopic is left out.
     */
    fun favoritesForRootTopic(rootTopicId: String) = (favorites.filter {
        when {
            it.isTopic -> Section.topicIdsMatch(rootTopicId, it.remoteId)
            it.isSubtopic -> it.meta.rootTopic?.run { Section.topicIdsMatch(rootTopicId, this) } ?: false
            else -> false
        }
    })

    /**
     * Loaded is its one subtype, carrying the mapped favorites and opt-outs.
     */
    sealed class FavoritesState {
        class Loaded(val favoritesAndOptOuts: FavoritesAndOptOuts) : FavoritesState()
    }
}
