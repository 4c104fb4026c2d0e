/*
 * Drives group magazine flows: accepting contributor invites, leaving a magazine as a contributor,
 * linking a magazine to a topic board, and a stored list of sections awaiting a prompt. Invite
 * handling runs from handleInviteLaunch to either a login redirect or showAcceptInviteDialog, then
 * to acceptInvite, whose result callback adds the section to the prompt list and schedules a
 * joined toast. Board creation fetches the user's boards, reuses one whose root topic matches or
 * creates one, then attaches the magazine through associateBoard and logs usage. The prompt list
 * lives in preferences as a JSON string array and is reloaded and rewritten on each change;
 * dismissMagazinePrompt later consumes its entries.
 */
package flipboard.gui.section

import android.content.Intent
import android.view.View
import app.common.ResultCallback
import app.common.ViewUtils
import app.common.StringUtils
import app.common.getStringPref
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.resources.R.string as StringRes
import ads.MagazineActions
import ads.SheetSlideNoOpCallback
import dialogs.DialogBuilder
import dialogs.DialogCallback
import androidx.fragment.app.DialogFragment
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.ActionDialog
import flipboard.gui.FlipToast
import flipboard.gui.InviteCardView
import flipboard.io.FavoritesManager
import flipboard.json.JsonUtils
import flipboard.model.BoardsResponse
import flipboard.model.Invite
import flipboard.model.TocSection
import flipboard.model.flapresponse.AcceptInviteResponse
import flipboard.service.ApiRequests.RequestCallback
import flipboard.service.BoardRequest
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BitmapUtil
import flipboard.util.FlipboardNavigator
import flipboard.util.SignInManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import com.google.gson.reflect.TypeToken
import observers.ObserverAdapter

/**
 * Holds no fields; shared state is kept in preferences and in FlipboardManager.instance.
 */
object GroupMagazineManager {
    // Remote IDs of sections that still have a pending group magazine prompt.
    private fun loadPromptList(): MutableList<String> {
        // A missing or blank pref yields an empty list; otherwise the stored JSON array is parsed
        // and copied into a mutable list, so callers can add or remove entries before saving.
        val json = getStringPref(GlobalPrefs.getPrefs(), "group_magazine_prompt_list")
        return if (json == null || json.isBlank()) {
            ArrayList<String>()
        } else JsonUtils.fromJsonList(json, object : TypeToken<List<String>>() {}).toMutableList()
    }

    fun createMagazineBoard(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, boardTitle: String?) {
        // Fetches the user's boards on IO, then hands them to findOrCreateBoard; the section is
        // shown with the magazine_create tag only when the whole chain completes, and an error
        // anywhere skips it.
        subscribeOnIo((FlipboardManager.instance.flapClient.client.getBoards()))
                .flatMap({ boardsResponse: BoardsResponse -> findOrCreateBoard(magazineSection, rootTopicId, boardTitle, boardsResponse) })
                .doOnComplete({ trackMagazineCreate(activity, magazineSection, rootTopicId) })
                .subscribe(ObserverAdapter())
    }

    /**
     * Returns either the association stream for an existing board or a stream that creates a board
     * first; either way the final emission is the 1 or 0 produced by associateBoard.
     */
    private fun findOrCreateBoard(magazineSection: Section, rootTopicId: String, boardTitle: String?, boardsResponse: BoardsResponse): ObservableSource<*> {
        val board: ObservableSource<*>
        var smartMagazine: TocSection? = null
        // The first board whose root topic remoteid equals rootTopicId wins; a board with no root
        // topic gives a null id and never matches.
        for (section: TocSection in boardsResponse.results) {
            val rootTopic = section.rootTopic
            val id = rootTopic?.remoteid
            if (id == rootTopicId) {
                smartMagazine = section
                break
            }
        }
        if (smartMagazine != null) {
            board = associateBoard(Section(smartMagazine), magazineSection, rootTopicId)
        } else {
            // No match: create a board seeded with this single topic, turn the response into a
            // Section, then register and associate it; a failed create logs a 0 usage via
            // onBoardError and the error still reaches the subscriber.
            board = observeOnMainThread(FlipboardManager.instance.flapClient.client.createBoardFromTopic(boardTitle, rootTopicId, listOf(rootTopicId))
                    .map({ toBoardSection(it) }))
                    .flatMap({ onBoardCreated(magazineSection, rootTopicId, it) })
                    .doOnError({ onBoardError(it) })
        }
        return board
    }

    private fun toBoardSection(boardsResponse: BoardsResponse): Section {
        // first() throws on an empty results list, which becomes an error in the creation stream
        // and so reaches onBoardError.
        return Section(boardsResponse.results.first())
    }

    private fun onBoardCreated(magazineSection: Section, rootTopicId: String, smartMagazine: Section): Observable<Int> {
        // Side effects for a new board: announce it on the event bus, log a successful creation as
        // 1, and favorite it; the favorite call is subscribed separately and does not delay the
        // association.
        User2.eventBus.post(BoardRequest(FlipboardManager.instance.user, smartMagazine.remoteId))
        MagazineActions.submitMagazineUsage("topical_board", 1, "home_carousel", smartMagazine.tocSection)
        FavoritesManager.addFavorite(smartMagazine, "board_creation").subscribe(ObserverAdapter())
        return associateBoard(smartMagazine, magazineSection, rootTopicId)
    }

    private fun onBoardError(throwable: Throwable) {
        // The throwable is not inspected; every creation failure logs the same 0-valued usage.
        MagazineActions.submitMagazineUsage("topical_board", 0, "home_carousel")
    }

    private fun trackMagazineCreate(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String) {
        MagazineActions.showSectionMagazine(activity, magazineSection, rootTopicId, "magazine_create")
    }

    fun removePromptEntry(remoteId: String) {
        // Read-modify-write on the stored list; remove drops only the first matching entry and
        // does nothing if the ID is absent.
        val promptList = loadPromptList()
        promptList.remove(remoteId)
        savePromptList(promptList)
    }

    private fun showAcceptInviteDialog(activity: FlipboardActivity, section: Section, invite: Invite) {
        // Public magazines get a modal dialog; all other sections get an InviteCardView in the
        // activity's bottom sheet.
        if (section.isPublicMagazine) {
            var dialog = ActionDialog.create(activity, activity.getString(StringRes.accept_invite_dialog_title), StringUtils.format(activity.getString(StringRes.accept_invite_dialog_message), invite.authorDisplayName, invite.title),true,false)
            dialog.setPrimaryActionRes(StringRes.accept_invite_button, /* primaryAction = */ {
                // With pending account details, acceptance waits for login and runs only if login
                // succeeds; the same dialog is reused to show progress.
                if (SignInManager.hasPendingAccountDetails()) {
                    showInviteLoginDialog(activity, section, invite, { acceptInviteFromDialog(activity, section, invite, dialog) })
                } else {
                    acceptInviteFromDialog(activity, section, invite, dialog)
                }
            },)
            dialog.setSecondaryActionRes(StringRes.decline_button)
            dialog.show()
        } else {
            var inviteCardView = InviteCardView(activity)
            var accepted = false
            // accepted is set before the sheet is dismissed, so the dismissal listener below
            // already sees the user's choice.
            inviteCardView.bind(section, invite, { accepted = it
                activity.bottomSheet.dismissSheet()
                if (it) {
                    addSectionToPrompts(section.remoteId)
                    showMagazineCreatedToast(activity)
                }
            })
            var bottomSheet = activity.bottomSheet
            bottomSheet.setPeekSheetTranslation(ViewUtils.getPeekTranslation())
            bottomSheet.showWithSheetView(inviteCardView, SheetSlideNoOpCallback())
            bottomSheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                    // Any dismissal without acceptance restarts at LaunchActivity with a new,
                    // cleared task, dropping the current back stack.
                    if (!accepted) {
                        var intent = LaunchActivity.createIntent(bottomSheet.context, "group_magazine_not_now")
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        activity.startActivity(intent)
                    }
                    // The listener removes itself so it fires once for this invite and does not
                    // react to later sheets in the same activity.
                    bottomSheetLayout.removeOnSheetDismissedListener(this)
                }
            })
        }
    }

    private fun scheduleGroupMagazineToast(activity: FlipboardActivity) {
        // Waits 1000 ms before showing the joined message, picking the tablet wording when
        // isTabletMode is true.
        FlipboardManager.instance.postDelayed(1000L, {
            val text = if (FlipboardManager.instance.isTabletMode) StringRes.group_magazine_joined_tablet else StringRes.group_magazine_joined
            BitmapUtil.showMessage(activity.bottomSheet, activity, activity.getString(text), 0)
        })
    }

    fun showInviteLoginDialog(activity: FlipboardActivity, section: Section, invite: Invite, performActionAfterLogin: () -> Unit) {
        DialogBuilder().apply {
            setTitleRes(StringRes.login_required_title)
            setMessage(StringUtils.format(activity.getString(StringRes.login_to_accept_invite_message), invite.title))
            setPositiveButtonRes(StringRes.login_button)
            setNegativeButtonRes(StringRes.cancel_button)
            setCallback(object : DialogCallback() {
                override fun onPositiveButtonClicked(dialog: DialogFragment) {
                    // performActionAfterLogin runs only when the login result is successful; any
                    // other result does nothing.
                    AccountLoginActivity.launch(activity, "invite", startInLoginMode = false, requestCode = 10026, onResult = { loginResult ->
                        if (loginResult.isSuccessful) {
                            performActionAfterLogin()
                        } })
                }

                override fun onNegativeButtonClicked(dialog: DialogFragment) {
                    // Cancelling closes the activity only when the section has no items.
                    if (!section.hasItems()) {
                        activity.finish()
                    }
                }
            })
        }.show(activity.supportFragmentManager, "create_for_invite")
    }

    fun showRemoveContributorDialog(activity: FlipboardActivity, section: Section) {
        var remoteId = section.remoteId
        // Normalizes to the auth/ form used for the magazine lookup: abc becomes auth/abc, while
        // auth/abc is kept as is.
        remoteId = if (remoteId.startsWith("auth/")) remoteId else "auth/$remoteId"
        // Returns silently if no magazine with this ID is found or it has no target.
        var magazine = FlipboardManager.instance.user.findMagazineByRemoteId(remoteId) ?: return
        var magazineTarget = magazine.magazineTarget ?: return
        var commentaries = section.contributors
        var currentUserId = FlipboardManager.instance.user.uid
        // The dialog appears only if the current user is among the section's contributors; a null
        // contributor list also skips it.
        var commentToDelete = commentaries?.find({ it.userid == currentUserId })
        if(commentToDelete != null) {
            DialogBuilder().apply {
                setTitleRes(StringRes.remove_self_from_contributors_title)
                setMessage(String.format(activity.getString(StringRes.contributors_alert_message_format),
                        section.displayTitle))
                setPositiveButtonRes(StringRes.remove_button)
                setNegativeButtonRes(StringRes.cancel_button)
                setCallback(object : DialogCallback() {
                    override fun onPositiveButtonClicked(dialog: DialogFragment) {
                        section.removeContributorFromMagazine(magazineTarget, commentToDelete, object : RequestCallback<Map<String, Any>> {
                            override fun onFailure(errorMessage: String) {
                                if (activity.isResumed) {
                                    FlipToast.showError(activity, activity.getString(StringRes.generic_error_message))
                                }
                            }

                            override fun onSuccess(response: Map<String, Any>) {
                                // After removal, magazines are refetched; if the magazine is still
                                // visible the feed is refreshed, otherwise a resumed activity is
                                // finished on a posted task.
                                FlipboardManager.instance.user.fetchMagazines()
                                if (magazine.isMagazineVisible()) {
                                    FeedSectionUpdater.updateFeed(section, false, false)
                                } else if (activity.isResumed) {
                                    FlipboardManager.instance.post({ activity.finish() })
                                }
                            }
                        })
                    }
                })
            }.showIn(activity.supportFragmentManager, "remove_self_from_contributors")
        }
    }

    fun handleInviteLaunch(activity: FlipboardActivity, section: Section, invite: Invite) {
        // Only a resumed activity handles an invite; otherwise the launch is ignored.
        if (!activity.isResumed) {
            return
        }
        if (!FlipboardManager.instance.user.isLoggedIn()) {
            // Logged-out users are sent to first launch with a flag to show the invite dialog
            // there, after the smartlink message pref is turned off; this activity then finishes.
            FlipboardManager.instance.prefs.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
            val intent = FlipboardNavigator.getFirstLaunchIntent(activity)
            intent.putExtra("extra_show_invite_dialog", true)
            activity.startActivity(intent)
            activity.finish()
            return
        }
        showAcceptInviteDialog(activity, section, invite)
    }

    fun dismissMagazinePrompt(activity: FlipboardActivity, section: Section) {
        val promptList = loadPromptList()
        // Only a section still in the prompt list shows the message, and its entry is removed
        // right away, so each entry shows once. Tapping the action opens the section's TOC and
        // logs its item count.
        if (promptList.contains(section.remoteId)) {
            BitmapUtil.showMessageWithAction(activity.bottomSheet, activity, StringRes.group_magazine_prompt_message, StringRes.group_magazine_prompt_action, { onPromptUndo(activity, section, it) })
            promptList.remove(section.remoteId)
            savePromptList(promptList)
        }
    }

    private fun onPromptUndo(activity: FlipboardActivity, section: Section, view: View) {
        MagazineActions.openTocForSection(activity, section)
        MagazineActions.submitSectionItemCount(section)
    }

    fun acceptInvite(activity: FlipboardActivity, section: Section, invite: Invite, callback: ((Boolean) -> Unit)?) {
        // Logs the accept event with section and magazine target before the request is sent, so it
        // is recorded even if the request fails.
        UsageEvent.Companion
            .create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
        .submit()
        // The request runs on IO and results arrive on the main thread; for each response
        // onInviteAccepted runs before showCreatedMagazine, and an error shows a dialog that
        // reports false to the callback once dismissed.
        FlipboardManager.instance.flapClient.client
                .acceptContributorInvite(invite.magazineTarget, invite.inviteToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext({ onInviteAccepted(section, callback, it) })
                .doOnNext({ showCreatedMagazine(activity, it) })
                .doOnError({ onAcceptInviteError(activity, callback, it) })
                .subscribe(ObserverAdapter())
    }

    private fun onInviteAccepted(section: Section, callback: ((Boolean) -> Unit)?, acceptInviteResponse: AcceptInviteResponse) {
        // Accepting an invite during first launch ends first-launch mode and loads its sections.
        if (FlipboardManager.instance.isFirstLaunch()) {
            FlipboardManager.instance.markFirstLaunchDone()
            FlipboardManager.instance.user.fetchFirstLaunchSections()
        }
        FlipboardManager.instance.user.fetchMagazines()
        // With no non-cover items, the callback waits for a feed update to end: the observer is
        // added before updateFeed so END_UPDATE cannot be missed, and it removes itself on the
        // first one. Otherwise the callback gets true at once.
        if (!section.hasNonCoverItems()) {
            section.addObserver(object : ResultCallback<Section, Section.SectionMessage, Any> {
                override fun onResult(section: Section, sectionMessage: Section.SectionMessage, extra: Any?) {
                    if (sectionMessage == Section.SectionMessage.END_UPDATE) {
                        section.removeObserver(this)
                        FlipboardManager.instance.post({ callback?.invoke(true) })
                    }
                }
            })
            FeedSectionUpdater.updateFeed(section, true, false)
        } else callback?.invoke(true)
    }

    private fun showCreatedMagazine(activity: FlipboardActivity, acceptInviteResponse: AcceptInviteResponse) {
        var tocSection = acceptInviteResponse.results?.firstOrNull()
        // Only a response with at least one result and created set adds that section as a favorite
        // behind a loading dialog.
        if (tocSection != null && acceptInviteResponse.created) {
            var newAddSection = Section(tocSection)
            MagazineActions.runWithLoadingDialog(FavoritesManager.addFavorite(newAddSection, "toc"),
                    activity, "toc",
                    newAddSection,
                    UsageEvent.EventDataType.group_magazine_invite_accept,
                    UsageEvent.MethodEventData.group_magazine_invite_accept,
                    "group_magazine_invite_accept", false)
        }
    }

    private fun onAcceptInviteError(activity: FlipboardActivity, callback: ((Boolean) -> Unit)?, throwable: Throwable) {
        DialogBuilder().apply {
            setTitleRes(StringRes.accept_invite_error_title)
            setMessageRes(StringRes.accept_invite_error_message)
            setPositiveButtonRes(StringRes.ok_button)
            setCallback(object : DialogCallback() {
                override fun onDismissed(dialog: DialogFragment?) {
                    // The callback gets false when the error dialog is dismissed, not when the
                    // request fails.
                    callback?.invoke(false)
                } })
        }.show(activity.supportFragmentManager, "accept_invite")
    }

    private fun acceptInviteWithDialog(activity: FlipboardActivity, section: Section, invite: Invite, dialog: ActionDialog) {
        // The dialog shows accepting text while the request runs; the primary button is hidden
        // whatever the outcome.
        dialog.setPrimaryText(activity.getResources().getString(StringRes.accepting_invite_message))
        acceptInvite(activity, section, invite, { dialog.hidePrimaryButton()
            if (it) {
                addSectionToPrompts(section.remoteId)
                showMagazineCreatedToast(activity)
            }
        })
    }

    fun acceptInviteFromDialog(activity: FlipboardActivity, section: Section, invite: Invite, dialog: ActionDialog) {
        acceptInviteWithDialog(activity,section,invite, dialog)
    }

    fun addSectionToPrompts(remoteId: String) {
        addToPromptList(remoteId)
    }

    fun showMagazineCreatedToast(activity: FlipboardActivity) {
        scheduleGroupMagazineToast(activity)
    }

    private fun addToPromptList(remoteId: String) {
        // Appends without checking for an existing entry, so the same ID can be listed twice.
        val promptList = loadPromptList()
        promptList.add(remoteId)
        savePromptList(promptList)
    }

    private fun associateBoard(smartMagazine: Section, magazineSection: Section, rootTopicId: String): Observable<Int> {
        // Adds the magazine to the board at the board's current version; the result maps to 1 on
        // success and 0 on any error, so this stream does not fail and usage is logged either way.
        return subscribeOnIo((
                FlipboardManager.instance.flapClient.client)
                .addSectionsToBoard(smartMagazine.boardId, listOf(magazineSection.remoteId), smartMagazine.tocSection.version))
                .map({ onAssociateSuccess(it) })
                .onErrorReturn({ onAssociateFailure(it) })
                .doOnNext({ submitAssociateUsage(magazineSection, rootTopicId, smartMagazine, it) })
    }

    private fun onAssociateSuccess(boardsResponse: BoardsResponse): Int {
        return 1
    }

    private fun onAssociateFailure(throwable: Throwable): Int {
        return 0
    }

    private fun submitAssociateUsage(magazineSection: Section, rootTopicId: String, smartMagazine: Section, was_success: Int?) {
        var usageEvent = UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
        // Type is private_mag or public_mag from the magazine section; target_id is the topic and
        // section_id is the board.
        usageEvent.set(UsageEvent.CommonEventData.type, if (magazineSection.isPrivateSection)
            UsageEvent.EventDataType.private_mag
        else
            UsageEvent.EventDataType.public_mag)
        usageEvent.set(UsageEvent.CommonEventData.magazine_id, magazineSection.remoteId)
        usageEvent.set(UsageEvent.CommonEventData.target_id, rootTopicId)
        usageEvent.set(UsageEvent.CommonEventData.section_id, smartMagazine.remoteId)
        usageEvent.set(UsageEvent.CommonEventData.success, was_success)
        usageEvent.submit()
    }

    private fun savePromptList(promptList: MutableList<String>) {
        // Overwrites the whole stored list; apply() writes asynchronously.
        var json : String = JsonUtils.toJson(promptList)
        FlipboardManager.instance.prefs.edit().putString("group_magazine_prompt_list", json).apply()
    }
}
