/*
 * Loads user communication items (tips, dialogs, snackbars, toasts) from the flap client, keeps
 * them in an in-memory cache keyed by id, and shows each one in a UI form chosen by its type and
 * display style. Each public show method calls loadAndShow, which takes the item from the cache or
 * the network and delivers it on the main thread to showItem; button presses go through
 * performAction, which may open a URL or mark another id pending before calling the caller's
 * onAction. The shared state is itemCache, pendingIds and currentSection. markShown adds an id to
 * pendingIds and showItem removes it; several tips run only while their id is pending.
 * currentSection is set by showTopicAddedCheckItOut and read by the two topic-added tips that
 * follow it.
 */
package actions

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.net.toUri
import app.common.StringUtils
import app.common.addToSet
import app.common.getColorCompat
import app.common.observeOnIo
import app.common.observeOnMainThread
import app.resources.R.id as IdRes
import app.resources.R.string as StringRes
import ads.MagazineActions
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.gui.Popover
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.FavoritesManager
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import flipboard.model.UserCommsType
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BitmapUtil
import io.reactivex.rxjava3.core.Observable
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.rx.EventBus
import observers.ObserverAdapter
import java.util.Collections

object UserCommsPresenter {
    /**
     * Returns the object itself, so code that goes through instance and code that uses the object
     * directly share the same cache and pending set.
     */
    val instance get() = this

    /**
     * Emits each id that markShown newly adds to pendingIds; an id that is already pending
     * produces no second event.
     */
    val userCommEvents: EventBus<String> = EventBus()

    /**
     * Written by io-scheduler callbacks (cacheResults, cacheItem) and read from the callers'
     * threads, so each single get or put goes through the synchronized wrapper.
     */
    private val itemCache: MutableMap<String, UserCommsItem> = Collections.synchronizedMap(mutableMapOf())

    private val pendingIds: MutableSet<String> = mutableSetOf()

    @Synchronized
    fun markShown(id: String?) {
        // A null id or an id that is already pending is ignored. For example, markShown("x")
        // called twice in a row adds "x" once and emits one event.
        if (id == null || pendingIds.contains(id)) {
            return
        }
        pendingIds.addToSet(id)
        userCommEvents.onNext(id)
    }

    @Synchronized
    private fun removePending(id: String) {
        // Clearing the id lets a later markShown of the same id add it and emit again.
        pendingIds.remove(id)
    }

    fun fetchUserComms() {
        // With the API disabled, the cache holds only registry items from loadCachedItems and
        // per-id fetches.
        if (ConfigManager.config.disableUserCommsApi) {
            return
        }
        // Only fills itemCache, keyed by each result's own id; nothing is shown, and errors go to
        // ObserverAdapter.
        FlipboardManager.instance.flapClient.client.eduInfo
            .observeOnIo()
            .doOnNext { cacheResults(it) }
            .subscribe(ObserverAdapter())
    }

    private fun cacheResults(response: UserCommsResponse) {
        response.results.forEach {
            itemCache[it.id] = it
        }
    }

    /**
     * Returns null for a null or empty format so callers can test the result. Otherwise the
     * argument is substituted: "Add %s to home" with "Tech" gives "Add Tech to home", and a format
     * with no placeholder comes back unchanged.
     */
    private fun formatText(format: String?, arg: String?): String? {
        if (format.isNullOrEmpty()) {
            return null
        }
        return String.format(format, arg)
    }

    /**
     * Set only when the check-it-out tip's item loads; the topic-added tips compare it with their
     * section and use its title.
     */
    private var currentSection: Section? = null

    private fun trackEnter(item: UserCommsItem) {
        // The enter event carries the type, the display style when one is set, and the item id as
        // item_type.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        usageEvent[UsageEvent.CommonEventData.type] = item.type.toString()
        item.displayStyleType?.let {
            usageEvent[UsageEvent.CommonEventData.display_style] = it.toString()
        }
        usageEvent[UsageEvent.CommonEventData.item_type] = item.id
        usageEvent.submit()
    }

    /**
     * Same fields as trackEnter, plus target_id set to accept when an action ran and page_num when
     * one is given; no caller here passes pageNum.
     */
    private fun trackExit(item: UserCommsItem, accepted: Boolean, pageNum: Int? = null) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        usageEvent[UsageEvent.CommonEventData.type] = item.type.toString()
        item.displayStyleType?.let {
            usageEvent[UsageEvent.CommonEventData.display_style] = it.toString()
        }
        usageEvent[UsageEvent.CommonEventData.item_type] = item.id
        if (accepted) {
            usageEvent[UsageEvent.CommonEventData.target_id] = UsageEvent.CommonEventData.accept
        }
        pageNum?.let { usageEvent[UsageEvent.CommonEventData.page_num] = it }
        usageEvent.submit()
    }

    /**
     * The defaults take the texts and accept value from the item, and callers override them to
     * inject formatted text. The pending id is cleared before the type check, so an item whose
     * type or style is not supported still leaves pendingIds.
     */
    private fun showItem(
        item: UserCommsItem,
        activity: Activity,
        anchorView: View? = null,
        acceptValue: String? = item.acceptButtonAction?.value,
        title: String? = item.title,
        description: CharSequence? = item.description,
        onAction: ((value: String?, positiveAction: Int?) -> Unit)? = null,
        onShown: (() -> Unit)? = null
    ) {
        removePending(item.id)
        // Captured by the button closures and set after performAction, so the exit event reports
        // accepted only when the accept action actually ran.
        var actionTaken = false
        when (item.type) {
            UserCommsType.EDU -> {
                val displayStyle = item.displayStyleType
                // EDU items are shown only as a slide-up sheet; any other style is logged and
                // nothing is displayed.
                if (displayStyle == UserCommsDisplayType.SLIDE_UP_SHEET) {
                    ActionDialog.factory.create(activity, title, description)
                        .setOnDismiss { trackExit(item, accepted = actionTaken) }
                        .apply {
                            val closeTitle = item.closeButtonTitle
                            if (!closeTitle.isNullOrEmpty()) {
                                // Each button is added only when it has a non-empty title; the
                                // accept button also needs an action.
                                setSecondaryAction(closeTitle)
                            }

                            val acceptTitle = item.acceptButtonTitle
                            if (!acceptTitle.isNullOrEmpty() && item.acceptButtonAction != null) {
                                setPrimaryAction(acceptTitle) {
                                    // The code passed as positiveAction lets onAction tell which
                                    // UI fired: -1 here, the dialog's which (-1 for an Android
                                    // positive button), -3 from a snackbar, and null from a
                                    // tooltip.
                                    performAction(activity, item.acceptButtonAction, acceptValue, positiveAction = -1, onAction).also { actionTaken = true }
                                }
                            }
                            show()
                            onShown?.invoke()
                            trackEnter(item)
                        }
                } else {
                    CrashLogger.logException(IllegalStateException("Given display style not supported: $displayStyle"))
                }
            }
            UserCommsType.DIALOG -> {
                // A dialog needs a title; without one nothing is shown and the case is logged.
                if (title != null) {
                    val dialog = MaterialAlertDialogBuilder(activity)
                        .setUpperTitle(title)
                        .setMessage(description)
                        .setPositiveButton(item.acceptButtonTitle) { _, which ->
                            performAction(activity, item.acceptButtonAction, acceptValue, positiveAction = which, onAction).also { actionTaken = true }
                            // The button handlers record the exit themselves. The cancel listener
                            // covers back presses and outside taps, because a button click
                            // dismisses the dialog without cancelling it.
                            trackExit(item, accepted = actionTaken)
                        }
                        .setNegativeButton(item.closeButtonTitle) { _, _ ->
                            trackExit(item, accepted = actionTaken)
                        }
                        .setOnCancelListener { trackExit(item, accepted = actionTaken) }
                        .show()

                    onShown?.invoke()
                    trackEnter(item)
                    // The message view exists only after show(). Setting LinkMovementMethod makes
                    // links in the description clickable, such as the HTML description from
                    // showToxicWarning.
                    val messageView = dialog?.findViewById<View>(android.R.id.message)
                    if (messageView is TextView) {
                        messageView.movementMethod = LinkMovementMethod.getInstance()
                    }
                } else {
                    CrashLogger.logException(IllegalStateException("Tried to show a dialog without a title: ${item.id}"))
                }
            }

            UserCommsType.TOOLTIP -> {
                if (anchorView != null && title != null) {
                    // The popover's single button shows the accept title when an accept action
                    // exists, otherwise the close title, or an empty string when that is null.
                    val primaryText = (if (item.acceptButtonAction != null) item.acceptButtonTitle else item.closeButtonTitle)
                        ?: ""
                    val popover = Popover(
                        activity,
                        anchorView,
                        item.orientation,
                        false,
                        activity.getColorCompat(android.R.color.transparent),
                        title,
                        primaryText,
                        item.displayStyleType == UserCommsDisplayType.HINT
                    ) {
                        // The exit is recorded as not accepted, and the value passed is null, so a
                        // URL action opens nothing. A SEQUENCE action still marks its id, and
                        // onAction still runs.
                        trackExit(item, accepted = false)
                        performAction(activity, item.acceptButtonAction, null, positiveAction = null, onAction)
                    }

                    popover.isOutsideTouchable = true
                    popover.consumeTouch = true
                    // Showing, onShown and the enter event all run inside the posted function, so
                    // they happen together.
                    FlipboardManager.instance.postFunction {
                        popover.show()
                        onShown?.invoke()
                        trackEnter(item)
                    }
                } else {
                    CrashLogger.logException(IllegalStateException("Tried to show a tooltip without an anchor view or a title: ${item.id}"))
                }
            }

            UserCommsType.DIRECT_RESPONSE -> {
                when (item.displayStyleType) {
                    UserCommsDisplayType.SNACKBAR -> {
                        // A snackbar needs a non-empty title and an anchor view; its duration
                        // comes from the item.
                        if (!title.isNullOrEmpty() && anchorView != null) {
                            Snackbar.make(anchorView, title, item.duration)
                                .setAction(item.acceptButtonTitle) {
                                    // The snackbar's dismiss callback runs after the action too,
                                    // so the exit event sees actionTaken set to true.
                                    performAction(activity, item.acceptButtonAction, acceptValue, positiveAction = -3, onAction).also { actionTaken = true }
                                }
                                .addCallback(object : Snackbar.Callback() {
                                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                        super.onDismissed(transientBottomBar, event)
                                        trackExit(item, accepted = actionTaken)
                                    }
                                })
                                .show()
                            onShown?.invoke()
                            trackEnter(item)
                        } else {
                            CrashLogger.logException(IllegalStateException("Tried to show a snackbar without an anchor view or a title: ${item.id}"))
                        }
                    }

                    UserCommsDisplayType.TOAST -> {
                        // A toast needs no anchor. It records only an enter event, and onShown is
                        // not invoked.
                        Toast.makeText(activity, title, Toast.LENGTH_LONG).show()
                        trackEnter(item)
                    }
                    else -> CrashLogger.logException(IllegalStateException("Given display style ${item.displayStyleType} not supported for ${item.id}"))
                }
            }

            else -> Unit
        }
    }

    private fun performAction(
        activity: Activity,
        action: UserCommsAction?,
        value: String?,
        positiveAction: Int?,
        onAction: ((value: String?, positiveAction: Int?) -> Unit)?
    ) {
        // URL actions use the passed value rather than action.value, which lets callers supply a
        // formatted URL. SEQUENCE marks action.value pending, so the next item in a chain can be
        // shown.
        when (action?.type) {
            UserCommsActionType.URL -> {
                if (value != null) {
                    // navFrom=snackbar is appended whatever UI fired the action; a value that
                    // already has a query string gains it as an extra parameter.
                    val uri = value.toUri().buildUpon()
                    uri.appendQueryParameter("navFrom", "snackbar")
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri.build()))
                }
            }

            UserCommsActionType.SEQUENCE -> {
                action.value?.let { markShown(it) }
            }

            else -> Unit
        }
        // Runs for every action type, including a null action, and receives the raw action.value,
        // not the formatted value.
        onAction?.invoke(action?.value, positiveAction)
    }

    private fun loadAndShow(
        id: String,
        onError: ((Throwable) -> Unit)? = null,
        onItem: (UserCommsItem) -> Unit
    ) {
        // The item is observed on the main thread so onItem can build UI. Every emitted item
        // reaches onItem, and errors reach onError when it is given.
        loadUserComm(id)
            .observeOnMainThread()
            .doOnNext { item ->
                onItemLoaded(onItem, item)
            }
            .doOnError { error ->
                onLoadError(onError, error)
            }
            .subscribe(ObserverAdapter())
    }

    private fun onItemLoaded(onItem: (UserCommsItem) -> Unit, item: UserCommsItem) {
        onItem(item)
    }

    private fun onLoadError(onError: ((Throwable) -> Unit)?, error: Throwable) {
        onError?.invoke(error)
    }

    private fun loadUserComm(userCommsId: String): Observable<UserCommsItem> {
        // A cached item is served at once while a fresh copy is fetched; the refreshed copy only
        // updates the cache and is used the next time this id is loaded.
        val cached = itemCache[userCommsId]
        if (cached != null) {
            val cachedObservable = Observable.just(cached)
            // Serve the cached item now and refresh the cache in the background
            fetchUserComm(userCommsId).subscribe(ObserverAdapter())
            return cachedObservable
        }
        return fetchUserComm(userCommsId)
    }

    private fun fetchUserComm(userCommsId: String): Observable<UserCommsItem> {
        // One response can yield zero or more items. Each one is cached under the requested id, so
        // the last one wins, and an empty result shows nothing without raising an error.
        return FlipboardManager.instance.flapClient.client
            .getEduUsersById(userCommsId).flatMapIterable { it.results }
            .observeOnIo()
            .doOnNext { item ->
                cacheItem(userCommsId, item)
            }
    }

    private fun cacheItem(userCommsId: String, item: UserCommsItem) {
        // The key is the requested id, not item.id as in cacheResults.
        itemCache[userCommsId] = item
    }

    fun showUserComm(
        activity: Activity,
        userCommId: String,
        anchorView: View? = null,
        onAction: ((value: String?, positiveAction: Int?) -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null,
        onShown: (() -> Unit)? = null
    ) {
        // General entry point that shows the item with its own title, description and accept
        // value.
        loadAndShow(userCommId, onError) { item ->
            showItem(
                item = item,
                activity = activity,
                anchorView = anchorView,
                onAction = onAction,
                onShown = onShown
            )
        }
    }

    fun showAddToHomeTip(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Without a display title there is nothing to format into the texts, so no tip is loaded.
        val displayTitle = followedTopicSection.displayTitle ?: return

        // Accepting adds the section to favorites behind a loading dialog. A personalized section
        // then chains the check-it-out tip; otherwise a follow-button origin marks the follow-tab
        // tip pending.
        loadAndShow(
            id = "add_magazine_to_home",
            onItem = { item ->
                showItem(
                    item = item,
                    activity = activity,
                    title = formatText(item.title, displayTitle),
                    description = formatText(item.description, displayTitle),
                    onAction = { _, _ ->
                        val subscribeObservable = FavoritesManager.addFavorite(followedTopicSection, navFrom)
                        MagazineActions.runWithLoadingDialog(
                            subscribeObservable,
                            activity,
                            navFrom,
                            followedTopicSection,
                            UsageEvent.EventDataType.add_to_home,
                            UsageEvent.MethodEventData.personalize,
                            navFrom,
                            trackFollow = false
                        )
                        when {
                            followedTopicSection.isPersonalized -> {
                                showTopicAddedCheckItOut(activity, followedTopicSection, navFrom)
                            }
                            navFrom == "follow_button" -> {
                                markShown("follow_tab_tip_id")
                            }
                        }
                    }
                )
            }
        )
    }

    fun showLikeFeedbackSnackbar(activity: FlipboardActivity, anchorView: View, authorSectionLink: FeedSectionLink) {
        loadAndShow(
            id = "like_feedback_snackbar",
            onItem = { item ->
                val value = formatText(item.acceptButtonAction?.value, authorSectionLink.remoteid)
                val title = formatText(item.title, authorSectionLink.title)
                if (!value.isNullOrBlank() && !title.isNullOrBlank()) {
                    showItem(
                        item = item,
                        activity = activity,
                        anchorView = anchorView,
                        acceptValue = value,
                        title = title,
                        onAction = { _, _ ->
                            BitmapUtil.showToast(
                                anchorView,
                                StringUtils.format(activity.getString(StringRes.follow_for_you_action_title), authorSectionLink.title),
                                Snackbar.LENGTH_SHORT
                            )
                        }
                    )
                }
            }
        )
    }

    fun showPersonalizeTip(activity: FlipboardActivity, sectionActionButton: View) {
        // Shown only while the id is pending and not yet recorded as seen; the seen flag is set in
        // onShown, so a later call does nothing once the tip has appeared.
        if (pendingIds.contains("personalize_for_you") && !UserCommSeenStore.hasSeenUserComm("personalize_for_you")) {
            loadAndShow(
                id = "personalize_for_you",
                onItem = { item ->
                    showItem(
                        item = item,
                        activity = activity,
                        anchorView = sectionActionButton,
                        onAction = { _, _ -> markShown("follow_tab_tip_id") },
                        onShown = { UserCommSeenStore.setHasSeenUserComm("personalize_for_you", true) }
                    )
                }
            )
        }
    }

    fun showTopicAddedPersonalizeTip(activity: FlipboardActivity, personalizeButtonView: View, section: Section) {
        val title = currentSection?.displayTitle
        // Requires that the check-it-out tip set currentSection to this same section (matched by
        // localId), that the section has a title, and that the id is pending.
        if (!title.isNullOrBlank() && this.currentSection?.localId == section.localId && pendingIds.contains("topic_added_personalize_tip")) {
            loadAndShow(
                id = "topic_added_personalize_tip",
                onItem = { item ->
                    showItem(
                        item = item,
                        activity = activity,
                        anchorView = personalizeButtonView,
                        title = formatText(item.title, currentSection?.displayTitle ?: "")
                    )
                }
            )
        }
    }

    fun showTopicAddedCheckItOut(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        if (!UserCommSeenStore.hasSeenUserComm("topic_added_to_home_check_it_out")) {
            loadAndShow(
                id = "topic_added_to_home_check_it_out",
                onItem = { item ->
                    this.currentSection = followedTopicSection
                    showItem(
                        item = item,
                        activity = activity,
                        anchorView = activity.rootView,
                        onAction = { _, _ ->
                            val intent = HomeCarouselActivity.createIntentForTarget(
                                activity,
                                navFrom,
                                HomeCarouselActivity.LaunchTarget.SectionTarget(followedTopicSection.remoteId)
                            )
                            activity.startActivity(intent)
                        },
                        onShown = { UserCommSeenStore.setHasSeenUserComm("topic_added_to_home_check_it_out", true) }
                    )
                }
            )
        }
    }

    fun showTopicAddedToHomeTip(activity: FlipboardActivity, sectionView: View) {
        // Requires a title on currentSection and a pending id; unlike the personalize variant, the
        // section itself is not compared.
        if (!this.currentSection?.displayTitle.isNullOrBlank() && pendingIds.contains("topic_added_to_home_tip")) {
            loadAndShow(
                id = "topic_added_to_home_tip",
                onItem = { item ->
                    showItem(
                        item = item,
                        activity = activity,
                        anchorView = sectionView,
                        title = formatText(item.title, currentSection?.displayTitle ?: "")
                    )
                }
            )
        }
    }

    @SuppressLint("StringFormatInvalid")
    fun showToxicWarning(activity: FlipboardActivity, onAction: ((value: String?, positiveAction: Int?) -> Unit)?) {
        loadAndShow(
            id = "toxic_warning_dialog",
            onItem = { item ->
                val description = Html.fromHtml(activity.getString(StringRes.toxic_warning_dialog_description, ConfigManager.config.communityGuidelinesURLString))
                showItem(
                    item = item,
                    activity = activity,
                    description = description,
                    onAction = onAction
                )
            }
        )
    }

    fun loadCachedItems(context: Context) {
        // Registry items are added only while the cache is empty. If fetched results arrive first,
        // none of the registry items are added.
        if (itemCache.isEmpty()) {
            itemCache.putAll(UserCommsRegistry.buildUserComms(context))
        }
    }
}
