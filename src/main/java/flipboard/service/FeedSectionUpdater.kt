/*
 * Runs feed refreshes and load-more requests against the Flipboard API and streams the parsed feed
 * items into Section objects. A refresh sends one request for every eligible section and fans the
 * one response out to per-section subscribers, matching each item's sectionID to the section's
 * resolved remote ID. A load-more sends one request for a single section, using its next page key.
 * In both paths the items pass through the same parse and filter steps, then processFeedItem sorts
 * them into end-of-stream, metadata, sidebar and content items. Each section receives a marker
 * sequence on section.updates (cache, beginning, items, end or error), and the user's state
 * revision is applied once the stream completes.
 */
package flipboard.service

import actions.CrashLogger
import actions.NativeAdHelper
import actions.bindToActivityIfNotNull

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.PagePresenter
import flipboard.io.ItemCache
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.Invite
import flipboard.model.TocSection
import flipboard.model.UserServices
import flipboard.model.sectionTitleBus
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog

import flipboard.json.JsonIterator
import flipboard.json.JsonUtils

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import io.reactivex.rxjava3.core.Emitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Observer as SectionsObserver

import io.reactivex.rxjava3.disposables.Disposable

import experiments.Experiments

import app.common.ResultCallback
import app.common.UrlDecoder
import app.common.containsText
import io.reactivex.rxjava3.core.ObservableEmitter
import okhttp3.RequestBody.Companion.toRequestBody
import app.common.nullIfBlank
import app.common.subscribeOnComputation
import app.common.subscribeOnIo

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.HttpException

import observers.ObserverAdapter

object FeedSectionUpdater {
    /**
     * Shared by every request; its debug lines carry the request ID in brackets, so interleaved
     * requests can be told apart.
     */
    private val updateFeedLog: FlipLog = FlipLog.createWithDefaults("updateFeed")

    /**
     * Content type of the request body that lists a refresh's existing items. The body is built as
     * form-encoded item=… pairs.
     */
    private val formMediaType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull()

    /**
     * Tags the log lines of one update request.
     * Increments with each update request, regardless of number of sections to update.
     */
    private var requestCounter = 1337L

    /**
     * Decides whether a section joins an update. The cases are checked in order and the first
     * match wins. Only the blocked-on-load-more case changes state: it clears forceRefresh.
     */
    private fun shouldUpdateSection(requestId: Long, user: Account2, section: Section, isLoadMore: Boolean): Boolean {
        val shouldUpdate = when {
            section.isReadOnly -> {
                updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] skipping section (section is synthetically created on the client; it should never be updated)")
                false
            }

            section.isRefreshing -> {
                updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] skipping section (another update request for this section is already in progress)")
                false
            }

            // Only matters for load-more. A refresh still updates a blocked section, because
            // refreshSections passes false for isLoadMore.
            isLoadMore && section.isBlocked -> {
                updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] skipping section (trying to load more items, but already reached end of feed)")
                section.forceRefresh = false
                false
            }

            // Skips sections of a known service the user has no account for. Sections whose remote
            // ID isn't a known service are never skipped here.
            FlipboardManager.requireInstance().isKnownService(section.remoteId) && !user.hasAccount(section.remoteId) -> {
                updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] skipping section (not logged in to section's service account)")
                false
            }

            else -> true
        }
        return shouldUpdate
    }

    /**
     * Used as a takeUntil predicate. Returning true ends the item stream after this item, and it
     * also triggers the manager's user reset as a side effect.
     */
    private fun handleUserReset(requestId: Long, item: FeedItem): Boolean {
        val isReset = containsText(item.getType(), "meta") && item.getAction() == "resetUser"
        if (isReset) {
            updateFeedLog.d("[$requestId]     resetting user")
            FlipboardManager.requireInstance().onUserResetByFlap()
        }
        return isReset
    }

    /**
     * Runs on stream completion. A discovered revision takes precedence: a new user ID only
     * triggers mutateState(null) when no revision was found (0) and the user already has sections.
     */
    private fun applyUserStateRevision(requestId: Long, user: Account2, updateResults: UpdateResults) {
        if (updateResults.discoveredNewRevision != 0) {
            updateFeedLog.d("[$requestId]     checking for new user state revision")
            user.checkRevision(updateResults.discoveredNewRevision)
        } else if (updateResults.foundNewUserId && user.hasSections()) {
            updateFeedLog.d("[$requestId]     updating to new user ID in user state")
            user.mutateState(null)
        }
    }

    /**
     * Turns a response body into a lazily parsed item stream. Parsing runs on the computation
     * scheduler, so the network subscription (IO) and the JSON work happen on different threads.
     */
    private fun parseFeedItems(responseBody: ResponseBody): Observable<FeedItem> {
        // The iterator over the body's byte stream is made when this method is called inside
        // flatMap, not when the Observable is subscribed.
        val itemIterator = JsonUtils.streamFrom(responseBody.byteStream(), FeedItem::class.java)
        val observable = Observable.create<FeedItem> { emitter ->
            emitFeedItems(itemIterator, emitter)
        }
        return observable.subscribeOnComputation()
    }

    private fun emitFeedItems(
        itemIterator: JsonIterator<FeedItem>,
        emitter: ObservableEmitter<FeedItem>,
    ) {
        // Observable.create disposes the emitter after completion, after an error thrown by the
        // loop, and after downstream disposal. So the iterator, and with it the response stream,
        // is closed in each of these cases.
        emitter.setCancellable { closeIterator(itemIterator) }
        while (itemIterator.hasNext()) {
            // The iterator can yield null entries. These are dropped rather than emitted, because
            // onNext rejects null.
            val item = itemIterator.next() as FeedItem?
            if (item != null) {
                emitter.onNext(item)
            }
        }
        emitter.onComplete()
    }

    private fun closeIterator(itemIterator: JsonIterator<FeedItem>) {
        itemIterator.close()
    }

    /**
     * The config is read on every call, so a config change applies to the next request without a
     * restart.
     */
    private fun getInitialFetchCount(): Int {
        return ConfigManager.getConfig().feedFetchInitialItemCount
    }

    private fun getLoadMoreCount(): Int {
        return ConfigManager.getConfig().feedFetchLoadMoreItemCount
    }

    /**
     * Synchronized so that concurrent refresh and load-more calls never share an ID. The
     * post-increment returns the current value and leaves the counter one higher.
     */
    @Synchronized
    private fun nextUpdateId(): Long {
        return requestCounter++
    }

    /**
     * Handles userMetadata items and returns true for them, so the callers' filters remove them
     * from the item stream. Results are only recorded in updateResults, which
     * applyUserStateRevision reads once the stream completes.
     */
    private fun processUserMetaData(
        requestId: Long,
        user: Account2,
        item: FeedItem,
        updateResults: UpdateResults,
    ): Boolean {
        if (item.isType("userMetadata")) {
            updateFeedLog.d("[$requestId]     processing user meta data")
            val userServices: UserServices? = item.user
            if (userServices != null) {
                // A logged-in user gets a new revision and updated service accounts. A logged-out
                // user with a positive user ID is assigned that ID instead. A userid of 0 or less
                // changes neither.
                if (user.isLoggedIn()) {
                    val stateRevisions = userServices.stateRevisions
                    if (stateRevisions != null) {
                        val userRevision: String? = stateRevisions.user
                        if (userRevision != null) {
                            updateResults.discoveredNewRevision = userRevision.toInt()
                            updateFeedLog.d("[$requestId]     processing user meta data - discovered new user state revision")
                        }
                    }
                    user.updateAccounts(userServices.myServices)
                } else if (userServices.userid > 0L) {
                    updateFeedLog.d("[$requestId]     processing user meta data - found new user ID: ${userServices.userid}")
                    user.setUid(userServices.userid.toString())
                    updateResults.foundNewUserId = true
                }
                // Experiment data is applied whenever the user block is present, whether or not
                // the user is logged in.
                Experiments.update(userServices.experiments)
            }
            return true
        }
        return false
    }

    /**
     * These types count as network errors for reporting purposes. Only when the config flag is off
     * do they stay out of the crash log.
     */
    private fun isIgnorableNetworkError(e: Throwable): Boolean {
        return (e is HttpException ||
                e is UnknownHostException ||
                e is SocketException ||
                e is SocketTimeoutException ||
                e is SSLException
                )
    }

    /**
     * Filters out items that processFeedItem can't handle. On refresh this runs after
     * resolveExistingItem, so an abbreviated item is only dropped when no full item was found to
     * replace it.
     */
    private fun shouldProcessItem(
        requestId: Long,
        item: FeedItem,
    ): Boolean {
        val shouldProcess: Boolean = when {
            item.getType() == null -> {
                updateFeedLog.d("[$requestId]     skipping item (item has no type, may be the end-of-stream item)")
                false
            }

            // A sidebar group is dropped only when its child list is null. An empty, non-null list
            // still passes.
            item.isSidebar && "group" == item.sidebarType && item.items == null -> {
                updateFeedLog.d("[$requestId]     skipping item (item is a sidebar group, but has no child items)")
                false
            }

            else -> true
        }
        return shouldProcess
    }

    @JvmStatic
    @JvmOverloads
    fun loadMore(
        section: Section,
        isNgl: Boolean,
        pageKey: String? = section.nextPageKey,
    ) {
        val requestId = nextUpdateId()
        updateFeedLog.d("[$requestId] >> LOAD-MORE BEGIN")
        val user = FlipboardManager.requireInstance().user
        // Blank or missing page key, a server-locked section, or a failed eligibility check all
        // end the call after logging. No request is made and the section is left untouched.
        if (pageKey.isNullOrBlank()) {
            updateFeedLog.d("[$requestId] << LOAD-MORE END (aborted, pageKey is null or blank)")
        } else if (section.isLocked) {
            updateFeedLog.d("[$requestId] << LOAD-MORE END (aborted, section refresh is required by server)")
        } else if (shouldUpdateSection(requestId, user, section, true)) {
            updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] loading more for section, pageKey: $pageKey, remote ID: ${section.resolvedRemoteId}")
            // refreshing is set before the request starts, so a second call made meanwhile is
            // skipped by shouldUpdateSection. completeLoadMore clears the flag in doFinally.
            section.forceRefresh = false
            section.refreshing = true
            val limit: Int = getLoadMoreCount()
            // The page key is encoded before it goes into the request; the same encoded value
            // appears in the crash report if the request fails.
            val urlEncodedPageKey = UrlDecoder.encode(pageKey)
            val updateResults = UpdateResults()
            // The result list is built from a copy of the section's current items. New items
            // therefore get positions after them, and at end of stream section.items becomes old
            // plus new items. For example, with 20 items the first new item gets positionInFeed
            // 20.
            val sectionUpdateResults = FeedResult(section.items.toMutableList(), false)
            val responseObservable = FlipboardManager.requireInstance().flapClient.client.postFeedUpdateWithLimit(section.resolvedRemoteId, limit, urlEncodedPageKey, isNgl)
            // Order matters: the type filter runs before takeUntil, which stops after the
            // resetUser item and still passes that item on. User metadata is then removed.
            // doOnSubscribe fires when the chain is subscribed, before any item arrives, so
            // CacheMarker(true) always precedes BeginningMarker.
            val itemObservable: Observable<FeedItem> = responseObservable.subscribeOnIo()
                .flatMap { responseBody: ResponseBody ->
                    parseResponseBody(responseBody)
                }
                .filter { item: FeedItem ->
                    shouldProcessItemFilter(requestId, item)
                }
                .takeUntil { item: FeedItem ->
                    handleUserResetItem(requestId, item)
                }
                .filter { item: FeedItem ->
                    isNotUserMeta(requestId, user, updateResults, item)
                }
                .doOnSubscribe { disposable: Disposable ->
                    logLoadMoreTriggered(section, requestId, disposable)
                }
            // Local flag so BeginningMarker(true) is sent with the first item only. An empty
            // response therefore produces no beginning marker, but it still gets the end marker
            // from completeLoadMore.
            var first = true
            val firstItemObservable = itemObservable.doOnNext {
                // send a BEGINNING marker with the first item of the results.
                if (first) {
                    first = false
                    updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] FETCH_STARTED (itemCount=${section.items.size})")
                    section.updates.onNext(Section.ItemUpdate.BeginningMarker(true))
                }
            }
            // On error, doOnError runs before doFinally. It sets isComplete, so completeLoadMore
            // doesn't post a second END_UPDATE or EndMarker. The user state revision is applied
            // only on normal completion.
            firstItemObservable.doOnNext { item: FeedItem ->
                handleLoadMoreItem(requestId, user, section, sectionUpdateResults, item)
            }.doOnComplete { finishLoadMoreUserState(requestId, user, updateResults) }
                .doOnError { e: Throwable ->
                    handleLoadMoreError(limit, urlEncodedPageKey, section, sectionUpdateResults, requestId, e)
                }
                .doFinally { completeLoadMore(section, user, sectionUpdateResults, requestId) }
                .subscribe(ObserverAdapter<FeedItem>())
        } else {
            updateFeedLog.d("[$requestId] << LOAD-MORE END (no sections to load more)")
        }
    }

    private fun parseResponseBody(responseBody: ResponseBody): ObservableSource<FeedItem> {
        return parseFeedItems(responseBody)
    }

    private fun shouldProcessItemFilter(requestId: Long, item: FeedItem): Boolean {
        return shouldProcessItem(requestId, item)
    }

    private fun handleUserResetItem(requestId: Long, item: FeedItem): Boolean {
        return handleUserReset(requestId, item)
    }

    private fun isNotUserMeta(requestId: Long, user: Account2, updateResults: UpdateResults, item: FeedItem): Boolean {
        return !processUserMetaData(requestId, user, item, updateResults)
    }

    private fun logLoadMoreTriggered(section: Section, requestId: Long, disposable: Disposable) {
        updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] FETCH_TRIGGERED")
        section.updates.onNext(Section.ItemUpdate.CacheMarker(true))
    }

    private fun handleLoadMoreItem(requestId: Long, user: Account2, section: Section, sectionUpdateResults: FeedResult, item: FeedItem) {
        processFeedItem(requestId, user, item, section, true, false, sectionUpdateResults)
    }

    private fun finishLoadMoreUserState(requestId: Long, user: Account2, updateResults: UpdateResults) {
        applyUserStateRevision(requestId, user, updateResults)
    }

    /**
     * Offline failures are logged at debug level only. Online failures are logged, then reported
     * to the crash logger unless they are suppressed. Every path ends by posting the error to the
     * section.
     */
    private fun handleLoadMoreError(limit: Int, pageKey: String?, section: Section, sectionUpdateResults: FeedResult, requestId: Long, e: Throwable) {
        var handled = false
        val fm = FlipboardManager.requireInstance()
        if (!fm.networkMonitor.isConnected()) {
            updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] NETWORK UNAVAILABLE (connected=${fm.networkMonitor.isConnectedValue()}, paused=${fm.networkMonitor.isPaused()})")
        } else {
            updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] EXCEPTION", e)
            // Example: with the flag false, a SocketTimeoutException is not reported, while an
            // IllegalArgumentException is. With the flag true, both are reported.
            if (!ConfigManager.getConfig().logUpdateFeedFailuresCausedByNetworkErrors) {
                // Network errors are only reported when the config asks for it.
                if (isIgnorableNetworkError(e)) {
                    handled = true
                }
            }
            if (!handled) {
                CrashLogger.logException(
                    IllegalStateException("Feed load-more failed", e), "limit=$limit\npageKey=$pageKey\nsectionId=${section.remoteId}"
                )
            }
        }
        // END_UPDATE carries false here; the refresh error path passes true. ErrorLoaded(true)
        // marks the error as a load-more error for observers of section.updates.
        section.postMessage(Section.SectionMessage.EXCEPTION, e)
        section.postMessage(Section.SectionMessage.END_UPDATE, false)
        section.updates.onNext(Section.ItemUpdate.ErrorLoaded(true, e))
        // Tells completeLoadMore that the end of the update has already been signalled.
        sectionUpdateResults.isComplete = true
    }

    /**
     * Runs exactly once per load-more, whether it ends by completion, error or disposal. It always
     * clears refreshing, so the section can be updated again.
     */
    private fun completeLoadMore(
        section: Section,
        user: Account2,
        sectionUpdateResults: FeedResult,
        requestId: Long,
    ) {
        section.resetPendingSave()
        section.refreshing = false
        user.saveLastRefresh()
        updateFeedLog.d("[$requestId] << LOAD-MORE END (section load-more completed!)")

        // Covers streams that ended without an end-of-stream item or an error, so observers always
        // get END_UPDATE and an EndMarker.
        if (!sectionUpdateResults.isComplete) {
            section.postMessage(Section.SectionMessage.END_UPDATE, false)
            section.updates.onNext(Section.ItemUpdate.EndMarker(true))
            sectionUpdateResults.isComplete = true
        }
    }

    /**
     * Sorts one item into a branch: meta (invite, end of stream, or section metadata), sidebar, or
     * a content item added to updateResults. A content item isn't written to section.items until
     * the end-of-stream item arrives in the no-action branch. isLoadMore selects the flags and
     * marker variants, and showReloginMessage gates the relogin message.
     */
    private fun processFeedItem(
        requestId: Long,
        user: Account2,
        item: FeedItem,
        section: Section,
        isLoadMore: Boolean,
        showReloginMessage: Boolean,
        updateResults: FeedResult,
    ) {
        // Any type containing "meta" lands here, including the end-of-stream item and section
        // metadata packages. Such items never reach the content list.
        if (containsText(item.getType(), "meta")) {
            val invite: Invite? = item.invite
            // An invite needs both a token and a target magazine. It is reported as a usage event,
            // then posted to the section and announced as a section change.
            if (invite != null && invite.inviteToken != null && invite.magazineTarget != null) {
                updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] processing magazine contributor invite")
                UsageEvent.create(
                    UsageEvent.EventAction.receive_contributor_invite,
                    UsageEvent.EventCategory.general
                )
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
                    .submit()
                section.postMessage(Section.SectionMessage.ACCEPT_INVITE, invite)
                section.notifyChange(Section.SectionChange.InviteAccepted(invite))
            }

            // end of stream
            if (item.eos) {
                // A refresh that reaches end of stream clears any earlier server lock; a load-more
                // leaves the lock as it was.
                if (!isLoadMore) {
                    section.setLocked(false)
                }

                // When an action is present, the collected items are not written to section.items
                // and the section is not saved. Only the markers below are sent.
                if (item.getAction() != null) {
                    if (item.getAction() == "relogin") {
                        section.loadSection()
                        if (showReloginMessage) {
                            section.updates.onNext(
                                Section.ItemUpdate.MessageLoaded(
                                    item.message?.nullIfBlank()
                                )
                            )
                        }
                    } else if (item.getAction() == "refresh") {
                        // A locked section makes later loadMore calls abort until a refresh ends
                        // with an end-of-stream item that unlocks it.
                        section.setLocked(true)
                    }
                } else {
                    section.meta.noItemsText = item.noItemsText
                    // Replaces the section's items with everything collected for this request. For
                    // load-more that list already starts with the previous items.
                    section.items = updateResults.resultItems

                    // A noItemStatus other than -1, or neverLoadMore, marks the section ephemeral.
                    // A section that has no local ID also loses its TOC item.
                    if (item.neverLoadMore || item.noItemStatus != -1) {
                        section.setEphemeral(true)
                        if (!section.hasLocalId()) {
                            section.setTocItem(null)
                        }
                    }

                    // Only a refresh sets the pending-save flag before saving; load-more saves
                    // without it.
                    if (!isLoadMore) {
                        section.setPendingSave(true)
                    }

                    section.saveSectionWithDefault()
                }

                // Merge the item's key-values into the section's ad unit.
                val adHints: AdHints? = section.meta.adHints
                // The merge needs section ad hints, a DFP ad unit with kvs, and kvs on the item.
                // If any of these is missing, the ad unit is left unchanged.
                if (adHints != null) {
                    val adUnit: AdUnit? = NativeAdHelper.findDfpAdUnit(adHints)
                    if (adUnit != null && adUnit.kvs != null && item.kvs != null) {
                        adUnit.kvs = adUnit.kvs + item.kvs
                    }
                }

                // The end-of-stream item finishes the update itself, so the later finish hooks
                // find isComplete set and send no second end signal.
                section.resetPendingSave()
                section.refreshing = false
                updateFeedLog.d(
                    "[$requestId]     [${section.getDisplayTitle()}] FETCH_ENDED (EOF = ${section.isEphemeral}, neverLoadMore=${item.neverLoadMore}, noItemStatus=${item.noItemStatus}, itemCount=${section.items.size})"
                )
                section.updates.onNext(Section.ItemUpdate.EndMarker(isLoadMore))
                section.postMessage(Section.SectionMessage.END_UPDATE, !isLoadMore)
                updateResults.isComplete = true
            } else {
                val fs: FeedSection? = item.section
                // this is a metadata update package containing section-level information.
                if (fs != null) {
                    val tocSection = section.tocSection
                    if (tocSection.remoteid != fs.remoteid) {
                        // a different remote ID invalidates the cached items
                        ItemCache.clearSection(section)
                    }

                    // The TOC entry is changed inside user.mutateState, which receives
                    // updateTocSection's Boolean result.
                    user.mutateState { updateTocSection(fs, section, tocSection) }

                    val sectionMeta = section.meta
                    sectionMeta.mastheadLogoLight = fs.mastheadLogoLight
                    sectionMeta.mastheadLogoDark = fs.mastheadLogoDark
                    sectionMeta.numbered = fs.enumerated
                    sectionMeta.topicImage = fs.brick
                    sectionMeta.magazineContributorsCanInviteOthers = fs.magazineContributorsCanInviteOthers
                    sectionMeta.contentService = fs.contentService
                    sectionMeta.partnerId = fs.partnerId
                    sectionMeta.ecommerceCheckoutURL = fs.ecommerceCheckoutURL
                    sectionMeta.campaignTarget = fs.campaignTarget
                    sectionMeta.authorDisplayName = fs.authorDisplayName
                    sectionMeta.authorUsername = fs.authorUsername
                    sectionMeta.authorImage = fs.authorImage
                    sectionMeta.verifiedType = fs.verifiedType
                    sectionMeta.magazineTarget = fs.magazineTarget
                    // A null visibility keeps the current value, while most other fields here are
                    // overwritten even with null.
                    fs.magazineVisibility?.let {
                        sectionMeta.magazineVisibility = it
                    }
                    sectionMeta.canAddToFlipboard = fs.canAddToFlipboard
                    sectionMeta.canShare = fs.canShare
                    sectionMeta.isMember = fs.isMember
                    sectionMeta.authorDescription = fs.authorDescription
                    sectionMeta.joinTarget = fs.joinTarget
                    sectionMeta.reason = fs.reason
                    sectionMeta.reasonSimple = fs.reasonSimple
                    sectionMeta.sponsoredAuthor = fs.sponsoredAuthor
                    sectionMeta.adHints = fs.adhints
                    sectionMeta.sourceURL = fs.sourceURL
                    sectionMeta.videoIcon = fs.videoIcon
                    sectionMeta.profileSectionLink = fs.profileSectionLink
                    section.noContentDisplayStyle = fs.noContentDisplayStyle
                    section.saveSectionWithDefault()
                    updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] SECTION_METADATA_PROCESSED")
                    // Lets observers pick up the new section metadata before any content items
                    // arrive.
                    section.updates.onNext(Section.ItemUpdate.MiddleMarker(isLoadMore))
                }
            }
        } else if (item.isSidebar) {
            updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] SIDEBAR_ITEM (type: ${item.sidebarType}, group ID: ${item.groupId})")
            // Sidebar items go to the section's own handler and never count toward the result list
            // or item positions.
            section.handleSidebarItem(item)
        } else {
            // The position is the index the item gets in the result list. For example, on refresh
            // the third content item gets 2; children get this same value in normalizeItem.
            item.positionInFeed = updateResults.resultItems.size
            normalizeItem(item)
            updateResults.resultItems.add(item)

            // Guarded so the per-item and per-child log strings are only built when logging is
            // enabled. "(abbrev.)" marks items already in section.items, such as those swapped in
            // for abbreviated entries.
            if (updateFeedLog.loggingEnabled) {
                val size = updateResults.resultItems.size
                updateFeedLog.d(
                    "[$requestId]     [${section.getDisplayTitle()}] ITEM #$size: " +
                        "<${item.getType()}> ${item.getId()}" +
                        if (section.items.contains(item)) " (abbrev.)" else ""
                )
                if (!item.getItems().isNullOrEmpty()) {
                    var j = 0
                    item.getItems()?.forEach {
                        updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] ITEM #$size-${++j}: <${it.getType()}> ${it.getId()}")
                    }
                }
            }

            section.updates.onNext(Section.ItemUpdate.ItemLoaded(isLoadMore, item))
            // Once a hidden item is seen, more stays false for the rest of this request, because
            // it is only recomputed while it is still true.
            if (updateResults.more) {
                updateResults.more = !section.isItemHidden(item)
            }
        }
    }

    /**
     * Copies non-null fields from the feed section into the TOC entry and reports whether anything
     * changed. Once changed is true, later comparisons are skipped, but the fields are still
     * assigned. It returns true only when something changed and the section has a sidebar.
     */
    private fun updateTocSection(newSectionInfo: FeedSection, section: Section, tocSection: TocSection): Boolean {
        var changed = false
        var remoteIdChanged = false
        val remoteid = newSectionInfo.remoteid
        if (remoteid != null) {
            if (tocSection.remoteid != remoteid) {
                remoteIdChanged = true
            }
            tocSection.remoteid = remoteid
            // A null remote ID leaves the TOC entry's ID unchanged and doesn't count as a change.
            changed = remoteIdChanged
        }

        val isPrivate = newSectionInfo._private
        // The private flag is copied even when null.
        if (changed || tocSection._private != isPrivate) {
            changed = true
        }
        tocSection._private = isPrivate

        val service = newSectionInfo.service
        if (service != null) {
            if (!changed && tocSection.service != service) {
                changed = true
            }
            tocSection.service = service
        }

        val isBlockingAuthor = newSectionInfo.isBlockingAuthor
        // isBlockingAuthor is always copied, with no null check.
        if (!changed && tocSection.isBlockingAuthor != isBlockingAuthor) {
            changed = true
        }
        tocSection.isBlockingAuthor = isBlockingAuthor

        val title = newSectionInfo.title
        if (title != null) {
            // The title is compared even after another change, because a new title must also be
            // written and posted to sectionTitleBus. An unchanged title is neither written nor
            // posted.
            if (tocSection.title != title) {
                changed = true
                tocSection.title = title
                sectionTitleBus.post(tocSection)
            }
        }
        val description = newSectionInfo.description
        if (description != null) {
            if (!changed && tocSection.description != description) {
                changed = true
            }
            tocSection.description = description
        }
        val image = newSectionInfo.image
        if (image != null) {
            if (!changed && tocSection.imageUrl != image) {
                changed = true
            }
            tocSection.imageUrl = image
        }
        val userid = newSectionInfo.userid
        if (userid != null) {
            if (!changed && tocSection.userid != userid) {
                changed = true
            }
            tocSection.userid = userid
        }
        val feedType = newSectionInfo.feedType
        if (feedType != null) {
            if (changed) {
                changed = true
            } else if (tocSection.feedType != feedType) {
                changed = true
            }
            tocSection.feedType = feedType
        }
        // Example: a changed title in a section without a sidebar returns false, even though the
        // TOC entry was modified.
        if (!changed || !section.hasSidebar) {
            return false
        }
        return true
    }

    // Other names callers use for refreshSection.
    @JvmStatic
    @JvmOverloads
    fun refresh(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean = false, limit: Int = -1) =
        refreshSection(section, wasAutoRefresh, isNgl, limit)

    /**
     * Uses the default limit of -1, which refreshSections replaces with the configured initial
     * count.
     */
    @JvmStatic
    fun updateSection(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean) = refreshSection(section, wasAutoRefresh, isNgl)

    // The section screen's form: its need of a refresh goes where QuaraVanView passes it to refreshSection, and a
    // single-URL section (the one item of its link) asks for one item.
    fun updateFeed(section: Section, wasAutoRefresh: Boolean, shouldRefresh: Boolean, isSingleUrlSection: Boolean = false, firstWaveSections: List<Section>? = null) =
        refreshSection(section, wasAutoRefresh, shouldRefresh, if (isSingleUrlSection) 1 else -1, firstWaveSections)

    /**
     * Wraps a single section in a list and passes no sync callback or observer. Returns
     * refreshSections' result: false when nothing was requested, true once the request has
     * started.
     */
    @JvmStatic
    @JvmOverloads
    fun refreshSection(
        section: Section,
        wasAutoRefresh: Boolean,
        isNgl: Boolean,
        limit: Int = -1,
        accountSections: List<Section>? = null,
        extraParams: Map<String, Any> = emptyMap(),
        trackRequest: Boolean = false,
        activity: FlipboardActivity? = null,
    ): Boolean {
        return refreshSections(
            listOf(section),
            wasAutoRefresh,
            isNgl,
            limit,
            accountSections,
            extraParams,
            null,
            null,
            trackRequest,
            activity
        )
    }

    /**
     * Builds one request for all eligible sections, sending a limit and the IDs and content hashes
     * of each section's first items. The response is published once, and each section subscribes
     * with its own sectionID filter before connect() starts the request. A return of true means
     * the request was started; false means no request was made.
     */
    @JvmStatic
    @JvmOverloads
    fun refreshSections(
        sectionsToUpdate: Collection<Section>,
        wasAutoRefresh: Boolean,
        isNgl: Boolean,
        limit: Int = -1,
        accountSections: List<Section>? = null,
        extraParams: Map<String, Any> = emptyMap(),
        syncCallback: ResultCallback<Section, Section.SectionMessage, Any>? = null,
        observer: SectionsObserver<List<Section>>? = null,
        trackRequest: Boolean = false,
        activity: FlipboardActivity? = null,
    ): Boolean {
        var fetchLimit = limit
        val requestId = nextUpdateId()
        updateFeedLog.d("[$requestId] >> REFRESH BEGIN")
        // An automatic refresh on on-demand mobile data is dropped. The observer still completes,
        // and no section flag is touched.
        if (wasAutoRefresh && FlipboardManager.requireInstance().networkMonitor.isMobileOnDemand()) {
            updateFeedLog.d("[$requestId] << REFRESH END (aborted, mobile data usage set to 'on-demand')")
            observer?.onComplete()
            return false
        }
        val user = FlipboardManager.requireInstance().user
        val sectionsToLoad = mutableListOf<Section>()
        for (section in sectionsToUpdate) {
            // Example: a read-only section and one already refreshing are left out, and the
            // observer completes without a request if none remain.
            if (shouldUpdateSection(requestId, user, section, false)) {
                sectionsToLoad.add(section)
            }
        }
        if (sectionsToLoad.isEmpty()) {
            updateFeedLog.d("[$requestId] << REFRESH END (no sections to refresh)")
            observer?.onComplete()
            return false
        }

        // Keyed by resolved remote ID in the order the sections were given. Two sections with the
        // same resolved ID keep only the later one, which is also the one response items are
        // routed to.
        val sectionMap: MutableMap<String, Section> = LinkedHashMap()
        for (section in sectionsToLoad) {
            sectionMap[section.resolvedRemoteId] = section
        }
        // Example: sections with resolved IDs "a" and "b" give the parameter "a,b".
        val sectionUpdateIds = sectionMap.keys.joinToString(",")
        // A negative limit (the -1 default) means the configured initial count. 0 and positive
        // values are sent as given.
        if (fetchLimit < 0) {
            fetchLimit = getInitialFetchCount()
        }
        // Stays null when no account sections are given, rather than being an empty string.
        val sectionUpdateAccountIds = accountSections?.joinToString(",") { it.remoteId }
        val updateIdToFirstItems = LinkedHashMap<String, FeedItem>()
        for (section in sectionMap.values) {
            updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] refreshing section, wasAutoRefresh: $wasAutoRefresh, limit: $fetchLimit, remote ID: ${section.resolvedRemoteId}")
            if (syncCallback != null) {
                section.addSyncCallback(syncCallback)
            }
            section.forceRefresh = false
            section.refreshing = true
            // Only items with an ID can be matched later, so items without one are skipped before
            // the first fetchLimit are taken.
            val first_items = ArrayList<FeedItem>()
            for (item in section.items) {
                if (item.getId() != null) first_items.add(item)
            }
            // The map is keyed by item ID, so an item ID present in two sections keeps the later
            // section's item.
            for (item in first_items.take(fetchLimit)) {
                updateIdToFirstItems[item.getId()!!] = item
            }
        }
        // Each entry is the item ID followed directly by its hash code as an unsigned 32-bit
        // value. For example, ID "x" with hash -1 gives "item=x4294967295". With no items, the
        // body is empty.
        val bytes = if (updateIdToFirstItems.isNotEmpty()) {
            updateIdToFirstItems.values.joinToString("&item=", "item=") { item ->
                item.getId() + (item.getHashCode().toLong() and 0xffffffffL)
            }.toByteArray()
        } else {
            ByteArray(0)
        }
        val existingItemIds = bytes.toRequestBody(formMediaType)
        val updateResults = UpdateResults()
        val flipboardApi = FlipboardManager.requireInstance().flapClient.client
        val responseObservable = flipboardApi.postFeedAutoRefresh(sectionUpdateIds, wasAutoRefresh, fetchLimit, sectionUpdateAccountIds, isNgl, extraParams, existingItemIds)
        // resolveExistingItem must run before the type filter, because abbreviated items have no
        // type and would otherwise be dropped. takeUntil passes the resetUser item on and then
        // ends the stream.
        val itemObservable: Observable<FeedItem> = responseObservable.bindToActivityIfNotNull(activity).subscribeOnIo()
            .flatMap { responseBody: ResponseBody -> parseRefreshResponse(responseBody) }
            .map { item: FeedItem ->
                resolveExistingItem(updateIdToFirstItems, requestId, item)
            }
            .filter { item: FeedItem ->
                shouldProcessRefreshItem(requestId, item)
            }
            .doOnSubscribe { disposable: Disposable ->
                incrementRefreshCounter(trackRequest, disposable)
            }
            .takeUntil { item: FeedItem ->
                handleUserResetRefreshItem(requestId, item)
            }
        // publish() shares a single network request and parse among all section subscribers. The
        // completion and finally hooks sit before it, so they run once per request, not once per
        // section.
        val connectableObservable = itemObservable.filter { item: FeedItem ->
            isNotUserMetaRefresh(requestId, user, updateResults, item)
        }
            .doOnComplete { completeRefresh(requestId, user, updateResults) }
            .doFinally { finishRefresh(user, trackRequest, requestId) }
            .publish()
        // All section subscriptions are made before connect(), so no section misses early items.
        // Each section has its own result list, and its own snapshot of the old items for the
        // post-load comparison.
        for ((updateId, section) in sectionMap) {
            val oldItems = section.items
            // The list starts empty, with room for fetchLimit items. A refresh replaces the
            // section's items rather than appending to them.
            val sectionUpdateResults = FeedResult(ArrayList(fetchLimit), true)
            // Routes response items to this section by comparing the item's sectionID with the
            // section's resolved remote ID. Items for no requested section are dropped.
            val sectionObservable = connectableObservable.bindToActivityIfNotNull(activity).filter { item: FeedItem ->
                matchesUpdateId(updateId, item)
            }.doOnSubscribe { disposable: Disposable ->
                logRefreshTriggered(section, requestId, disposable)
            }
            var first = true
            // Besides sending BeginningMarker(false), the first routed item clears the ephemeral
            // flag. An end-of-stream item may set it again.
            val firstItemObservable = sectionObservable.doOnNext {
                // send a BEGINNING marker with the first item of the results.
                if (first) {
                    first = false
                    updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] FETCH_STARTED (itemCount=${section.items.size})")
                    section.setEphemeral(false)
                    section.updates.onNext(Section.ItemUpdate.BeginningMarker(false))
                }
            }
            // A val copy of the limit for this section's callbacks.
            val sectionLimit = fetchLimit
            // An error from the shared upstream reaches every section subscriber, so each section
            // posts its own error and finishes separately.
            firstItemObservable.doOnNext { item: FeedItem ->
                applyLoadMoreItem(requestId, user, section, wasAutoRefresh, sectionLimit, sectionUpdateResults, item)
            }
                .doOnComplete { updateSectionAfterLoad(sectionLimit, section, wasAutoRefresh, oldItems) }
                .doOnError { e: Throwable ->
                    handleRefreshError(wasAutoRefresh, sectionLimit, section, updateId, sectionUpdateIds, sectionUpdateResults, requestId, e)
                }
                .doFinally { finishSectionRefresh(section, sectionUpdateResults, observer, sectionsToLoad) }
                .subscribe(ObserverAdapter<FeedItem>())
        }
        // Starts the request. It must come after the loop; items emitted before a section
        // subscribes would be lost for that section.
        connectableObservable.connect()
        return true
    }

    /**
     * The server may answer with an ID-only entry for an item the client sent. This swaps in the
     * full cached item and gives it the response's sectionID, so the later sectionID filter routes
     * it correctly.
     */
    private fun resolveExistingItem(
        existingItems: Map<String, FeedItem>,
        requestId: Long,
        item: FeedItem,
    ): FeedItem {
        var result = item
        val id = item.getId()
        // abbreviated items carry only an ID; use the full item that was sent to the server
        if (id != null && item.getType() == null) {
            val existingItem = existingItems[id]
            if (existingItem != null) {
                existingItem.sectionID = item.sectionID
                result = existingItem
            } else {
                // Without a match the typeless item passes through, and the null-type filter then
                // drops it.
                updateFeedLog.d("[$requestId]     couldn't find existing item match for abbreviated item ($id)")
            }
        }
        return result
    }

    private fun shouldProcessRefreshItem(requestId: Long, item: FeedItem): Boolean {
        return shouldProcessItem(requestId, item)
    }

    /**
     * The count is raised when the request chain is subscribed and lowered in finishRefresh. This
     * happens only when trackRequest is set, so the two calls stay balanced.
     */
    private fun incrementRefreshCounter(trackRequest: Boolean, disposable: Disposable?) {
        if (trackRequest) {
            FlipboardManager.requireInstance().networkMonitor.requestCount.incrementAndGet()
        }
    }

    private fun handleUserResetRefreshItem(requestId: Long, item: FeedItem): Boolean {
        return handleUserReset(requestId, item)
    }

    private fun isNotUserMetaRefresh(requestId: Long, user: Account2, updateResults: UpdateResults, item: FeedItem): Boolean {
        return !processUserMetaData(
            requestId,
            user,
            item,
            updateResults
        )
    }

    private fun completeRefresh(requestId: Long, user: Account2, updateResults: UpdateResults) {
        applyUserStateRevision(requestId, user, updateResults)
    }

    /**
     * Runs once for the whole request, after completion, an error or disposal. It records the
     * user's last refresh and, for a tracked request, lowers the request count.
     */
    private fun finishRefresh(user: Account2, trackRequest: Boolean, requestId: Long) {
        updateFeedLog.d("[$requestId] << REFRESH END (all section refreshes completed!)")
        user.saveLastRefresh()
        if (trackRequest) {
            FlipboardManager.requireInstance().networkMonitor.requestCount.decrementAndGet()
        }
    }

    private fun matchesUpdateId(updateId: String, item: FeedItem): Boolean {
        return item.sectionID == updateId
    }

    private fun logRefreshTriggered(section: Section, requestId: Long, disposable: Disposable) {
        updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] FETCH_TRIGGERED")
        section.updates.onNext(Section.ItemUpdate.CacheMarker(false))
    }

    /**
     * The relogin message is shown only for a refresh the user started with a positive limit. For
     * example, an auto refresh, or a limit of 0, never shows it.
     */
    private fun applyLoadMoreItem(requestId: Long, user: Account2, section: Section, wasAutoRefresh: Boolean, limit: Int, sectionUpdateResults: FeedResult, item: FeedItem) {
        processFeedItem(requestId, user, item, section, false, !wasAutoRefresh && limit > 0, sectionUpdateResults)
    }

    /**
     * Only a positive limit records the update time and saves. The SectionUpdated event is sent
     * only for a manual refresh whose new items equal the same-length start of the old items. For
     * example, old [a,b,c] and new [a,b] send it; new [x,a] doesn't.
     */
    private fun updateSectionAfterLoad(limit: Int, section: Section, wasAutoRefresh: Boolean, oldItems: List<FeedItem>) {
        if (limit > 0) {
            section.lastUpdate = System.currentTimeMillis()
            section.saveSectionWithDefault()
            if (!wasAutoRefresh && section.items == oldItems.take(section.items.size)) {
                Section.sectionEvents.onNext(Section.SectionEvent.SectionUpdated(section))
            }
        }
    }

    /**
     * Same reporting rules as the load-more error path, with the refresh parameters in the crash
     * report.
     */
    private fun handleRefreshError(wasAutoRefresh: Boolean, limit: Int, section: Section, updateId: String, sectionUpdateIds: String, sectionUpdateResults: FeedResult, requestId: Long, e: Throwable) {
        var handled = false
        val fm = FlipboardManager.requireInstance()
        if (!fm.networkMonitor.isConnected()) {
            updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] NETWORK UNAVAILABLE (connected=${fm.networkMonitor.isConnectedValue()}, paused=${fm.networkMonitor.isPaused()})")
        } else {
            updateFeedLog.d("[$requestId]     [${section.getDisplayTitle()}] EXCEPTION", e)
            if (!ConfigManager.getConfig().logUpdateFeedFailuresCausedByNetworkErrors) {
                // Network errors are only reported when the config asks for it.
                if (isIgnorableNetworkError(e)) {
                    handled = true
                }
            }
            if (!handled) {
                CrashLogger.logException(
                    IllegalStateException("Feed refresh failed", e), "wasAutoRefresh=$wasAutoRefresh\nlimit=$limit\nsectionId=${section.remoteId}\nupdateId=$updateId\nsectionUpdateIds=$sectionUpdateIds"
                )
            }
        }
        section.postMessage(Section.SectionMessage.EXCEPTION, e)
        // END_UPDATE carries true for a refresh, and ErrorLoaded is flagged as not a load-more.
        section.postMessage(Section.SectionMessage.END_UPDATE, true)
        section.updates.onNext(Section.ItemUpdate.ErrorLoaded(false, e))
        sectionUpdateResults.isComplete = true
    }

    /**
     * Runs for each section whether its stream completed, failed or was disposed. It clears
     * refreshing and sends END_UPDATE and EndMarker if neither the end-of-stream item nor an error
     * already did. It then notifies the optional observer.
     */
    private fun finishSectionRefresh(section: Section, sectionUpdateResults: FeedResult, observer: SectionsObserver<List<Section>>?, sections: List<Section>) {
        section.resetPendingSave()
        section.refreshing = false
        if (!sectionUpdateResults.isComplete) {
            section.postMessage(Section.SectionMessage.END_UPDATE, true)
            section.updates.onNext(Section.ItemUpdate.EndMarker(false))
            sectionUpdateResults.isComplete = true
        }
        observer?.onNext(sections)
        observer?.onComplete()
    }

    private fun parseRefreshResponse(responseBody: ResponseBody): ObservableSource<FeedItem> {
        return parseFeedItems(responseBody)
    }

    /**
     * Recursively prepares an item for display. A group or album with a child list loses its null
     * children and gets storyboard preparation if needed, and its children are normalized in turn.
     * Any other item has a blank excerpt turned into null.
     */
    fun normalizeItem(item: FeedItem) {
        val items = item.getItems()
        when {
            // An item that is a group but has a null child list falls to the else branch and is
            // treated like a plain item.
            items != null && (item.isGroup || item.isAlbum) -> {
                item.setItems(items.filterNotNull())
                if (item.isStoryBoard) {
                    PagePresenter.prepareStoryboard(item)
                }
                item.getItems()?.forEach { child ->
                    // children share the parent's position in the feed
                    child.positionInFeed = item.positionInFeed
                    normalizeItem(child)
                }
            }

            else -> with(item) {
                // Only a blank, non-null excerpt is cleared. A null excerpt stays null and a
                // non-blank one is kept.
                if (excerptText?.isBlank() == true) {
                    excerptText = null
                }
                plainText
                strippedExcerptText
            }
        }
    }
}
