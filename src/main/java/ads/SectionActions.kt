/*
 * Holds the user-facing actions for a user's boards: an action sheet to edit a board's title,
 * description or sources or to delete it, the deletion of every board tied to a topic, and hiding
 * a franchise item from a board. Each edit first fetches the board's current record, shows a text
 * dialog prefilled from it, then sends the new title and description with that record's version,
 * and refreshes the section once the update succeeds. Deletion unfavorites a favorited board
 * before the delete call runs. Every network call is subscribed on the IO scheduler and handled on
 * the main thread. Loading dialogs are dismissed in a final step, but only while the activity is
 * still resumed.
 */
package ads

import actions.ActionSheet
import actions.bindToActivity
import android.text.InputType
import androidx.fragment.app.DialogFragment
import app.common.StringUtils
import app.common.ViewUtils
import app.common.getThemeValue
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.resources.R.attr as ColorRes
import app.resources.R.string as StringRes
import dialogs.DialogBuilder
import dialogs.DialogCallback
import dialogs.LoadingDialog
import dialogs.TextInputDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.gui.FlipToast
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.FeedItemMenu
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.service.SectionUpdateRequest
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import observers.ObserverAdapter
import validation.TextValidator as InputValidator

/**
 * A singleton, so the helpers keep no per-call state; each flow carries its activity, section and
 * usage data through method parameters.
 */
object SectionActions {

/**
 * Sends both fields on every edit: the caller passes the new value for the edited field and the
 * fetched record's current value for the other, plus the record's version.
 */
private fun editBoardInfo(activity: FlipboardActivity, boardSection: Section,
                          tocSection: TocSection, newTitle: String, newDescription: String,
                          navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // This progress dialog is shown while the update runs and dismissed when the request ends.
    val editBoardDialog = LoadingDialog()
            .apply {
                setMessageRes(StringRes.edit_board_progress)
                setCallback(object : DialogCallback() {
                    override fun onDismissRequested(dialog: DialogFragment) {
                        dialog.dismiss()
                    }
                })
            }.also {
                it.show(activity, "edit_board_progress")
            }

    // The success and failure handlers below run on the main thread, and the final step dismisses
    // the progress dialog whichever way the request ends.
    val api = FlipboardManager.instance.flapClient.client
    val updateBoardDetails = api.updateBoardNames(tocSection.boardId, newTitle, newDescription, tocSection.version)
    updateBoardDetails
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { onEditTitleSucceeded(boardSection, navMethod, navFrom, activity, it) }
            .doOnError { onEditTitleFailed(boardSection, navMethod, navFrom, activity, it) }
            .doFinally { dismissProgressIfAlive(activity, editBoardDialog) }
            .subscribe(ObserverAdapter())
}

private fun onEditTitleSucceeded(boardSection: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, activity: FlipboardActivity, boardsResponse: BoardsResponse) {
    // The final argument is 1 on this success path and 0 in onEditTitleFailed, so the usage log
    // can tell the two outcomes apart.
    MagazineActions.logMagazineEdit(boardSection, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
    // Posts a request for the user's section so listeners reload it, and then forces a refresh of
    // the board's feed.
    User2.eventBus.post(SectionRequest(FlipboardManager.instance.user, boardSection))
    activity.sharePanel.showToast(activity.getString(StringRes.edit_board_success))
    FeedSectionUpdater.refreshSection(boardSection, true, false)
}

private fun onEditTitleFailed(boardSection: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, activity: FlipboardActivity, throwable: Throwable?) {
    MagazineActions.logMagazineEdit(boardSection, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
    activity.sharePanel.showError(activity.getString(StringRes.edit_board_error))
}

/**
 * If the activity is no longer resumed, the dialog is left alone instead of being dismissed.
 */
private fun dismissProgressIfAlive(activity: FlipboardActivity, progress: LoadingDialog) {
    if (activity.isResumed) {
        progress.dismiss()
    }
}

/**
 * Builds and shows the edit dialog only while the activity is resumed; otherwise the fetched board
 * record is discarded and nothing appears.
 */
private fun showEditDialog(textDialog: TextInputDialog, activity: FlipboardActivity, boardSection: Section, tocSection: TocSection, isTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    if (activity.isResumed) {
        // The dialog cannot be dismissed by tapping outside it, so only the two buttons close it.
        textDialog.setTitleRes(if (isTitle) StringRes.edit_title_dialog_title else StringRes.edit_description_dialog_title)
                .apply { isCancelable = false }
                .setPositiveRes(StringRes.confirm_button)
                .setNegativeRes(StringRes.cancel_button)
                .setCallback(object : DialogCallback() {
                    override fun onPrimaryClick(dialog: DialogFragment) {
                        val inputView = textDialog.inputView
                        // With no input view, the confirm tap does nothing and the dialog stays
                        // open.
                        if (inputView != null) {
                            if (inputView.isValid) {
                                if (isTitle) {
                                    // A title edit keeps the fetched description, and a
                                    // description edit keeps the fetched title, so only one field
                                    // changes per request.
                                    editBoardInfo(activity, boardSection, tocSection, inputView.text.toString(), tocSection.description, navMethod, navFrom)
                                } else {
                                    editBoardInfo(activity, boardSection, tocSection, tocSection.title, inputView.text.toString(), navMethod, navFrom)
                                }
                                // Closes the input dialog right away; the progress dialog from
                                // editBoardInfo takes over while the request runs.
                                dialog.dismiss()
                            } else {
                                // Invalid input leaves the dialog open and shakes the field
                                // instead of sending anything.
                                ViewUtils.shake(inputView).start()
                            }
                        }
                    }

                    override fun onSecondaryClick(dialog: DialogFragment) {
                        dialog.dismiss()
                    }

                    // Hides the soft keyboard, which the text field may have left open.
                    override fun onCancel(dialog: DialogFragment) {
                        ViewUtils.hideKeyboard(activity)
                    }
                })
        textDialog.show(activity, "edit_dialog")
    }
}

/**
 * Shows four actions in this order: edit title, edit description, edit sources, and delete, with
 * the delete entry showing a subtitle built from the section's display title.
 */
fun showSectionOptions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val title = activity.getString(StringRes.magazine_editing_edit_title)
    val title1 = activity.getString(MagazineActions.titleEditDescription)
    val title2 = activity.getString(StringRes.action_sheet_edit_sources)
    val title3 = activity.getString(StringRes.action_sheet_delete_section)
    ActionSheet.from(activity)
            .addAction(title) {
                showEditBoardDialog(activity, section, true, navMethod, navFrom)
            }
            .addAction(title1) {
                showEditBoardDialog(activity, section, false, navMethod, navFrom)
            }
            .addAction(title2) {
                FastSectionSwitcher(activity, section, navFrom = navFrom).show()
            }
            .addAction(title3, StringUtils.format(activity.getString(StringRes.action_sheet_delete_section_subtitle), section.displayTitle),
                    subtitleTextColor = activity.getThemeValue(ColorRes.delete_subtitle_color), onActionClickListener = {
                showDeleteBoardDialog(section, activity, section.boardId, navMethod, navFrom)
            })
            .show()
    // Runs right after show() returns, whether or not the user then picks an action.
    SectionSheetHelper.submitEditTap(section, navFrom, section.tocSection.subsections)
}

/**
 * Deletes the user's boards whose root topic matches the given topic section,
 * removing matching favorites first.
 */
fun deleteTopicBoards(topicSection: Section, navFrom: String) {
    val api = FlipboardManager.instance.flapClient.client
    val boardsObservable = api.boards
    boardsObservable.subscribeOnIo()
            .flatMap { collectRelatedBoards(topicSection, navFrom, it) }
            .flatMap { deleteBoards(it) }
            .subscribe(ObserverAdapter())
}

/**
 * Keeps a board from the response only when it has a root topic whose remote id matches the topic
 * section; boards with no root topic are skipped.
 */
private fun collectRelatedBoards(topicSection: Section, navFrom: String, boardsResponse: BoardsResponse): ObservableSource<MutableList<TocSection>> {
    val allBoards = boardsResponse.results
    val relatedBoardsToDelete = mutableListOf<TocSection>()
    for (toc in allBoards) {
        val rootTopicId = toc.rootTopic?.remoteid
        if (rootTopicId != null && Section.matchesRemoteId(rootTopicId, topicSection.remoteId)) {
            relatedBoardsToDelete.add(toc)
        }
    }
    // Favorites tied to the topic are removed before anything is deleted, and the board list
    // passes on only after that removal emits.
    val favoritesManager = FavoritesManager
    val boardsToDelete = favoritesManager.favoritesForRootTopic(topicSection.remoteId)
    if (boardsToDelete.isNotEmpty()) {
        val favoritesObservable = favoritesManager.removeFavorites(boardsToDelete, navFrom)
        return favoritesObservable
                .subscribeOnIo()
                .map { identityRelatedBoards(relatedBoardsToDelete, it) }
    }
    // With no matching favorites, the collected list is emitted straight away, even when it is
    // empty.
    return Observable.just(relatedBoardsToDelete)
}

// Passes the collected boards on once the favorites have been removed.
private fun identityRelatedBoards(relatedBoardsToDelete: MutableList<TocSection>, favoritesAndOptOuts: FavoritesAndOptOuts): MutableList<TocSection> {
    return relatedBoardsToDelete
}

/**
 * An empty list sends no request; the empty observable just completes, so onBoardsDeleted never
 * runs.
 */
private fun deleteBoards(relatedBoardsToDelete: List<TocSection>): ObservableSource<FlipboardBaseResponse> {
    return if (relatedBoardsToDelete.isNotEmpty()) {
        val api = FlipboardManager.instance.flapClient.client
        // Boards with a null id are left out of the request. For example, three boards where one
        // id is null send two ids, while onBoardsDeleted still walks all three.
        val boardIds = relatedBoardsToDelete.mapNotNull { it.boardId }
        val deleteBoardsResponse = api.deleteBoards(boardIds)
        deleteBoardsResponse
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { onBoardsDeleted(relatedBoardsToDelete, it) }
    } else {
        Observable.empty()
    }
}

/**
 * Only a successful response posts an update request for each board, looked up or created by its
 * remote id; a failed response posts nothing.
 */
private fun onBoardsDeleted(relatedBoardsToDelete: List<TocSection>, response: FlipboardBaseResponse?) {
    if (response!!.success) {
        for (boardToDelete in relatedBoardsToDelete) {
            val user = FlipboardManager.instance.user
            val boardSection = user.getOrCreateSectionById(boardToDelete.remoteid)
            User2.eventBus.post(SectionUpdateRequest(user, boardSection))
        }
    }
}

/**
 * Deletes a single board by id, and the final step dismisses the shared loading dialog whether the
 * call succeeds or fails.
 */
private fun removeBoard(boardId: String?, activity: FlipboardActivity, section: Section, loadingDialog: LoadingDialog) {
    val api = FlipboardManager.instance.flapClient.client
    val deleteBoards = api.deleteBoards(listOf(boardId))
    deleteBoards
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { onRemoveBoardResult(section, activity, it) }
            .doOnError { onRemoveBoardError(activity, it) }
            .doFinally { dismissLoadingIfAlive(activity, loadingDialog) }
            .subscribe(ObserverAdapter())
}

private fun dismissLoadingIfAlive(activity: FlipboardActivity, loadingDialog: LoadingDialog) {
    if (activity.isResumed) {
        loadingDialog.dismiss()
    }
}

private fun onRemoveBoardResult(boardSection: Section, activity: FlipboardActivity, response: FlipboardBaseResponse?) {
    // When the server reports failure, the error toast is shown and no update request is posted,
    // so the section stays as it was.
    if (response!!.success) {
        val sectionRequest = SectionUpdateRequest(FlipboardManager.instance.user, boardSection)
        User2.eventBus.post(sectionRequest)
    } else {
        MagazineActions.showErrorToast(activity)
    }
}

private fun onRemoveBoardError(activity: FlipboardActivity, throwable: Throwable?) {
    MagazineActions.showErrorToast(activity)
}

/**
 * Nothing is deleted until the user confirms. The optional callback defaults to doing nothing and
 * is only invoked on the favorited-board path.
 */
fun showDeleteBoardDialog(boardSection: Section, activity: FlipboardActivity,
                          boardToDelete: String?, navMethod: UsageEvent.MethodEventData, navFrom: String,
                          onFavoritesChanged: (List<Section>, List<Section>) -> Unit = { _, _ -> }) {
    val dialog = DialogBuilder().apply {
        setTitle(activity.getString(StringRes.delete_board_dialog_title))
        setMessage(StringUtils.format(activity.getString(StringRes.delete_board_dialog_message), boardSection.displayTitle))
        setPositiveRes(StringRes.delete_board_confirm_button)
        setNegativeRes(StringRes.cancel_button)
        setCallback(object : DialogCallback() {
            override fun onPrimaryClick(dialog: DialogFragment) {
                super.onPrimaryClick(dialog)
                val deleteProgress = LoadingDialog().apply { setMessageRes(StringRes.loading_progress) }
                // The loading dialog is dismissed by removeBoard's final step, or when
                // unfavoriting fails.
                deleteProgress.show(activity, "delete_board_loading")

                val favoritesManager = FavoritesManager
                // A favorited board is unfavorited first, and removeBoard runs only after that
                // succeeds; if unfavoriting fails, the board is kept and the loading dialog is
                // dismissed.
                if (favoritesManager.containsSection(boardSection)) {
                    // Sends the fixed source "profile" with the unfavorite request, whatever
                    // navFrom was passed in.
                    val observable = favoritesManager.removeFavorite(boardSection, "profile")
                    observable
                            .subscribeOnIo()
                            .observeOnMainThread()
                            .bindToActivity(activity)
                            .doOnError {
                                onDeleteBoardError(boardSection, navMethod, navFrom, activity, it)
                                dismissLoadingIfAlive(activity, deleteProgress)
                            }
                            .doOnNext { onDeleteBoardSuccess(boardSection, navMethod, navFrom, boardToDelete, activity, deleteProgress, onFavoritesChanged, it) }
                            .subscribe(ObserverAdapter())
                } else {
                    // A board that is not a favorite goes straight to deletion without the
                    // unfavorite step.
                    removeBoard(boardToDelete, activity, boardSection, deleteProgress)
                }
            }
        })
    }

    dialog.show(activity, "delete_board")
}

private fun onDeleteBoardError(boardSection: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, activity: FlipboardActivity, throwable: Throwable?) {
    // Logged with 0 on this failure path and with 1 in onDeleteBoardSuccess.
    MagazineActions.logMagazineEdit(boardSection, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
    MagazineActions.showErrorToast(activity)
}

private fun onDeleteBoardSuccess(boardSection: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, boardToDelete: String?,
                                 activity: FlipboardActivity, deleteProgress: LoadingDialog,
                                 onFavoritesChanged: (List<Section>, List<Section>) -> Unit, favoritesAndOptOuts: FavoritesAndOptOuts) {
    val favorites = favoritesAndOptOuts.userFavorites
    val optouts = favoritesAndOptOuts.userOptOuts
    MagazineActions.logMagazineEdit(boardSection, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
    // The delete call starts first and the callback then receives the favorites and opt-outs
    // returned by the unfavorite request; the callback does not wait for the delete to finish.
    removeBoard(boardToDelete, activity, boardSection, deleteProgress)
    onFavoritesChanged(favorites, optouts)
}

/**
 * Shows a loading dialog, fetches the board's current record by id, and on success hands it to
 * onBoardInfoLoaded to build the input dialog. The loading dialog is dismissed in a final step
 * either way.
 */
fun showEditBoardDialog(activity: FlipboardActivity, boardSection: Section, isTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val editBoardDialog: LoadingDialog = LoadingDialog().apply {
        setMessageRes(StringRes.loading_progress)
    }.also {
        it.show(activity, "edit_board")
    }

    val api = FlipboardManager.instance.flapClient.client
    val boardInfoCall = api.getBoardsByIds(boardSection.boardId)
    boardInfoCall
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { onBoardInfoLoaded(activity, boardSection, isTitle, navMethod, navFrom, it) }
            .doOnError { onBoardInfoError(activity, it) }
            .doFinally { dismissEditBoardDialog(activity, editBoardDialog) }
            .subscribe(ObserverAdapter())
}

private fun onBoardInfoLoaded(activity: FlipboardActivity, boardSection: Section, isTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String, boardsResponse: BoardsResponse?) {
    // Uses the first board in the response. An empty result makes first() throw inside doOnNext,
    // which RxJava turns into an error, so onBoardInfoError shows the error message.
    val tocSection = boardsResponse!!.results.first()
    val textDialog = TextInputDialog()
    if (isTitle) {
        textDialog.apply {
                // Title input capitalizes words, turns off suggestions, is limited to one line and
                // 140 characters, and starts with the current title.
                inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                maxCharacters = 140
                singleLine = true
                initialText = tocSection.title }
        textDialog.textWatchers.add(object : InputValidator("") {
            override fun validate(input: CharSequence, strict: Boolean): Boolean {
                // The watcher accepts at most 140 characters, matching setMaxCharacters. The flag
                // is FLEditText's strict (final) check, true on confirm, so it must not decide.
                return input.length <= 140
            }
        })
    } else {
        textDialog.apply {
                // Description input capitalizes sentences, allows up to 8 lines and starts with
                // the current description; no validator is added on this path.
                inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                maxLines = 8
                initialText = tocSection.description }
    }
    // The fetched record goes on to the edit dialog so the update can reuse its version and the
    // field that is not being edited.
    showEditDialog(textDialog, activity, boardSection, tocSection, isTitle, navMethod, navFrom)
}

private fun onBoardInfoError(activity: FlipboardActivity, throwable: Throwable?) {
    activity.sharePanel.showError(activity.getString(StringRes.edit_board_error))
}

/**
 * Dismissal is skipped once the activity is no longer resumed.
 */
private fun dismissEditBoardDialog(activity: FlipboardActivity, editBoardDialog: LoadingDialog) {
    if (activity.isResumed) {
        editBoardDialog.dismiss()
    }
}

/**
 * Offers one action that names the franchise; choosing it opens a confirmation dialog, and the
 * exclusion request is sent only if the user confirms.
 */
fun hideFranchiseSection(activity: FlipboardActivity, boardSection: Section, item: FeedItem, featureSectionLink: FeedSectionLink, franchiseTitle: String) {
    val actionSheet = ActionSheet.from(activity)
    // A header is added only when the item has a reason and the built reason text is non-null and
    // not blank.
    if (item.hasReason()) {
        val reasonText = FeedItemMenu.buildReasonText(activity, item, boardSection, "franchise_opt_out")
        if (reasonText != null && !reasonText.isBlank()) {
            actionSheet.addHeader(reasonText)
        }
    }
    actionSheet
            .addAction(StringUtils.format(activity.resources.getString(StringRes.hide_franchise_format), franchiseTitle)) {
                val dialogTitle = activity.resources.getString(StringRes.franchise_hidden_success_title)
                val dialogMessage = StringUtils.format(activity.resources.getString(StringRes.franchise_hidden_success_message), franchiseTitle, boardSection.displayTitle)
                ActionDialog.create(activity, dialogTitle, dialogMessage)
                        .setPrimaryActionRes(StringRes.confirm_button) {
                            buildAddFeatureRequest(activity, boardSection, featureSectionLink, item)
                        }
                        .setSecondaryActionRes(StringRes.dismiss_button)
                        .show()
            }
            .show()
}

/**
 * Fetches the board to get its version, then chains the exclusion update for the franchise link
 * with that version.
 */
private fun buildAddFeatureRequest(activity: FlipboardActivity, boardSection: Section, featureSectionLink: FeedSectionLink, item: FeedItem) {
    val boardInfo = FlipboardManager.instance.flapClient.client.getBoardsByIds(boardSection.boardId)
    val updateCall = boardInfo
            .subscribeOnIo()
            .flatMap {
                val toc: TocSection? = it.results.firstOrNull()
                // Falls back to version 0 when the response holds no board.
                val version: Int = toc?.version ?: 0
                FlipboardManager.instance.flapClient.client.updateBoardAddExclusion(
                        boardSection.boardId, featureSectionLink.remoteid, version)
            }

    // The item is hidden locally only after the server accepts the exclusion; on error a toast is
    // shown and the item stays.
    updateCall.observeOnMainThread().doOnNext { hideItem(item, it) }
            .doOnError { showHideError(activity, it) }
            .subscribe(ObserverAdapter())
}

private fun hideItem(item: FeedItem, boardsResponse: BoardsResponse?) {
    // The response is not read, so whatever it contains, the user hides the same item.
    FlipboardManager.instance.user.hideItem(item)
}

private fun showHideError(activity: FlipboardActivity, throwable: Throwable?) {
    FlipToast(activity).show(activity.getString(StringRes.hide_franchise_error))
}

/** Logs the unfollow of a promoted section. */
@JvmStatic
fun trackUnfollow(section: Section, navFrom: String) {
    // Records an unfollow in the social category with the section id, the promoted flag set to
    // true, and the navigation source.
    UsageEvent.create(UsageEvent.EventAction.unfollow, UsageEvent.EventCategory.social)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.promoted, true)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
}
}
