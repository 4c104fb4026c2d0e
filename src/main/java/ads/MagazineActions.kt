/*
 * Gathers the app's magazine UI flows into one object: action sheets for creating, editing,
 * sharing and deleting magazines, text and confirm dialogs, and the usage events that each flow
 * submits. Most flows build a sheet or dialog, run an Rx request off the main thread with results
 * observed on the main thread, and then report the outcome on screen and as a usage event whose
 * success field is 1 or 0. Title and description edits are written onto the passed Magazine before
 * saving; on success it is replaced in the user's store and the section is refreshed. Board
 * lookups go through fetchMagazineTarget, which turns errors into an empty result, so callers see
 * a value instead of an error.
 */
package ads

import actions.ActionSheet
import actions.MagazineActions
import actions.SocialActions
import actions.bindToActivity
import actions.isThanksSection
import android.text.InputType
import android.util.Log
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import app.common.StringUtils
import app.common.ViewUtils
import app.common.getThemeValue
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import dialogs.DialogBuilder
import dialogs.DialogCallback
import dialogs.ProgressDialog
import dialogs.TextInputDialog
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.FlipToast
import flipboard.gui.section.SectionNavigator
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.ApiRequests
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.MessageStateException
import flipboard.service.Section
import flipboard.service.FeedSectionUpdater.refreshSection
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import flipboard.util.FlipboardNavigator
import io.reactivex.rxjava3.core.Observable
import kotlin.jvm.internal.Ref
import app.resources.R.attr as ColorRes
import app.resources.R.id as IdRes
import resources.R.string as PackageItemWithoutSection
import app.resources.R.layout as ResourceIdsK
import observers.ObserverAdapter
import rx.Result as Optional
import app.usage.AdTracker as UsageTracker
import validation.TextValidator

object MagazineActions {

/**
 * This resource id has two roles: it titles the description dialog and its menu entry, and
 * showEditTextDialog compares against it to decide whether the entered text is a description or a
 * title.
 */
val titleEditDescription = PackageItemWithoutSection.magazine_edit_description

/**
 * Shows a progress dialog, runs the given request and logs the edit with success 1 on each
 * emission or 0 on error when trackFollow is set. The dialog is dismissed in doFinally, so it goes
 * away on completion, error or disposal alike.
 */
fun runWithLoadingDialog(observable: Observable<*>, activity: FlipboardActivity, navFromForFavorite: String, section: Section, eventType: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String, showErrorDialog: Boolean = true, trackFollow: Boolean = true) {
    val dialog = ProgressDialog()
    dialog.setMessage(PackageItemWithoutSection.loading)
    dialog.show(activity, "loading")
    // The request runs on the IO scheduler and its callbacks arrive on the main thread, which the
    // dialogs and the retry below need.
    observable.observeOnMainThread().subscribeOnIo().bindToActivity(activity)
        .doOnNext {
            if (trackFollow) logMagazineEdit(section, eventType, navMethod, navFrom, 1)
        }
        .doOnError { error ->
            if (trackFollow) logMagazineEdit(section, eventType, navMethod, navFrom, 0)
            if (showErrorDialog) {
                // A MessageStateException gets the favorites-full alert with a retry; any other
                // error gets the generic error dialog.
                if (error is MessageStateException) {
                    // Lets the user retry adding the section to their favorites
                    showFavoritesFullAlert(activity, section.displayTitle) {
                        // The retry always builds a fresh addFavorite request for the section and
                        // passes every other argument through unchanged, so a repeated failure can
                        // lead to the same alert again.
                        runWithLoadingDialog(FavoritesManager.addFavorite(section, navFromForFavorite), activity, navFromForFavorite, section, eventType, navMethod, navFrom, showErrorDialog, trackFollow)
                    }
                } else {
                    val dialogBuilder = DialogBuilder()
                    dialogBuilder.setTitle(PackageItemWithoutSection.generic_error_title)
                    dialogBuilder.setMessage(PackageItemWithoutSection.generic_error_message)
                    dialogBuilder.show(activity, "error")
                }
            }
        }
        .doFinally { dialog.dismiss() }
        .subscribe(ObserverAdapter())
}

/**
 * Asks the API client for a short link to the remote section, then opens the contributor invite
 * share with the two values of the emitted pair. A screenshot URI is captured only when
 * shareScreenshot is true; otherwise null is passed.
 */
private fun createRemoteMagazine(activity: FlipboardActivity, accountName: String?, remoteId: String, title: String, imageUrl: String?, cid: String?, shareScreenshot: Boolean, tocSectionID: String?, navFrom: String) {
    val flapClient = FlipboardManager.instance.flapClient
    flapClient.shortenSection(activity, remoteId, title, imageUrl, true, tocSectionID).doOnNext {
        SocialActions.shareContributorInvite(activity, accountName, title, it.first, it.second, if (shareScreenshot) SocialActions.captureScreenshotUri(activity) else null, remoteId, cid, navFrom)
    }.subscribe(ObserverAdapter())
}

/**
 * Show view for a magazine. This will send the magazine to the serve to get a URL to show
 */
fun showMagazine(magazine: Magazine, activity: FlipboardActivity, tocSectionID: String?, navFrom: String) {
    // Magazines pass a null partner id and ask for a screenshot; showSectionMagazine does the
    // opposite.
    showMagazineWithAccount(activity, magazine.remoteid, magazine.title, magazine.image?.largestAvailableUrl, null, true, tocSectionID, navFrom)
}

/**
 * Shows the options to create a board, a group magazine or a magazine
 */
fun showCreateMagazineOptions(activity: FlipboardActivity, fromSection: Boolean, navFrom: String, remoteId: String? = null) {
    // All three entries open the same creation screen with the same request code and root topic;
    // only the Type differs (board, group magazine or magazine).
    val sheet = ActionSheet(activity)
    sheet.addActionFromResources(PackageItemWithoutSection.create_board_title, PackageItemWithoutSection.create_board_description) {
        CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.Type.Board, fromSection, navFrom, 1338, rootTopicId = remoteId)
    }
    sheet.addActionFromResources(PackageItemWithoutSection.create_group_magazine_title, PackageItemWithoutSection.create_group_magazine_description) {
        CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.Type.GroupMagazine, fromSection, navFrom, 1338, rootTopicId = remoteId)
    }
    sheet.addActionFromResources(PackageItemWithoutSection.create_magazine_title, PackageItemWithoutSection.create_magazine_description) {
        CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.Type.Magazine, fromSection, navFrom, 1338, rootTopicId = remoteId)
    }
    sheet.show()
}

/**
 * Find the corresponding toc section on the server and open a magazine view
 *
 * This will send one async request on each call
 */
fun openTocForSection(activity: FlipboardActivity, section: Section) {
    // fetchMagazineTarget never fails downstream, so exactly one branch runs for each emitted
    // result.
    fetchMagazineTarget(section.remoteId).doOnNext { result ->
        result.value?.let {
            // When a board contains this magazine, its toc section is opened; otherwise the
            // fallback navigation below opens with the same "magazine_view" origin.
            SectionNavigator.fromTocSection(it).navigate(activity, "magazine_view")
        } ?: run {
            FlipboardNavigator.openSectionOrCarousel(activity, "magazine_view")
        }
    }.subscribe(ObserverAdapter())
}

/**
 * Call a method to reset the magazine cover for magazine members
 *
 * @param magazine magazine object for a curated magazine
 */
fun resetMagazineCover(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // The outcome is only logged as a change_cover edit and shown as a toast on success; a failure
    // gives the user no on-screen message.
    MagazineActions.subscribeToMagazine(magazine, object : ApiRequests.RequestCallback<Map<String, Any?>> {
        override fun onFailure(message: String) {
            val log = MagazineActions.log
            if (log.isEnabled) {
                // The log tag is the base tag for the main log, and the base tag plus ": " and the
                // log's name for any other log.
                Log.d(if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "resetting the magazine cover has failed: $message")
            }
            logMagazineEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
        }

        override fun onSuccess(result: Map<String, Any?>) {
            val log = MagazineActions.log
            if (log.isEnabled) {
                Log.d(if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "successfully reset the cover: $result")
            }
            logMagazineEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
            FlipToast.showSuccess(flipboardActivity, flipboardActivity.getString(PackageItemWithoutSection.changes_saved))
        }
    })
}

/**
 * Save magazine edits entered by the user
 * magazine: the magazine to be edited
 */
private fun saveMagazineEdits(flipboardActivity: FlipboardActivity, magazine: Magazine, section: Section, title: String, description: String?, methodEventData: UsageEvent.MethodEventData?, navFrom: String) {
    // The progress dialog is not shown right away. A runnable shows it after 500 ms, and
    // MagazineEditCallback cancels that runnable when the save finishes, so fast saves never flash
    // a dialog.
    val progress = ProgressDialog()
    progress.setMessage(PackageItemWithoutSection.saving_changes)
    progress.setCallback(object : DialogCallback() {
        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
        }
    })
    // The runnable is created before the callback so the callback can cancel the same instance.
    val r = Runnable { progress.show(flipboardActivity.supportFragmentManager, "editing_magazine") }
    val callback = MagazineEditCallback(section, methodEventData, navFrom, magazine, flipboardActivity, r, progress)
    // The Magazine is changed in place before the request; the save sends this updated object, and
    // onSuccess replaces it in the user's store.
    magazine.title = title
    magazine.description = description
    FlipboardManager.instance.user.saveMagazine(magazine, callback)
    FlipboardManager.instance.postDelayedRunnable(r, 500)
}

/**
 * Submits a usage event for magazine flows.
 */
fun submitMagazineUsage(type: String, success: Int, navFromplaceID: String?, section: TocSection? = null) {
    // The section's description length is passed into the slot that createUsageEvent records as
    // tap_count. With a null section, every section field is null.
    createUsageEvent(type, success, navFromplaceID, section?.remoteid, section?.title, section?.description?.length)
        .set(UsageEvent.CommonEventData.section_id, section?.remoteid)
        .set(UsageEvent.CommonEventData.target_id, section?.subsections?.joinToString(",") { it.remoteid })
        .submit()
}

/**
 * Starts the contributor invite flow for the magazine of a section
 */
@JvmStatic
fun showSectionMagazine(activity: FlipboardActivity, section: Section, tocSectionID: String?, navFrom: String) {
    // Sections pass their partner id and share no screenshot, unlike showMagazine.
    showMagazineWithAccount(activity, section.remoteId, section.displayTitle, section.imageUrl?.largestAvailableUrl, section.partnerId, false, tocSectionID, navFrom)
}

/**
 * Needs a flipboard account; looks up the toc section first when none is given
 */
private fun showMagazineWithAccount(activity: FlipboardActivity, remoteId: String, title: String?, imageUrl: String?, cid: String?, shareScreenshot: Boolean, tocSectionID: String?, navFrom: String) {
    // The share flow needs the account stored under the fixed key and a non-null title; if either
    // is missing, an error toast is shown and nothing is requested.
    val flipboardAccount = FlipboardManager.instance.user.getAccount("flipboard")
    if (flipboardAccount == null || title == null) {
        FlipToast.showError(activity, activity.getString(PackageItemWithoutSection.flipboard_account_required))
        return
    }
    // A null, empty or blank id such as "  " triggers a board lookup first. The lookup's root
    // topic id is used, and it is null when no board holds the magazine.
    if (tocSectionID.isNullOrBlank()) {
        fetchMagazineTarget(remoteId)
            .doOnNext { tocSection ->
                val tocSectionId = tocSection.value?.rootTopic?.remoteid
                createRemoteMagazine(activity, flipboardAccount.name, remoteId, title, imageUrl, cid, shareScreenshot, tocSectionId, navFrom)
            }
            .subscribe(ObserverAdapter())
    } else {
        createRemoteMagazine(activity, flipboardAccount.name, remoteId, title, imageUrl, cid, shareScreenshot, tocSectionID, navFrom)
    }
}

fun logEmailShare(eventAction: UsageEvent.EventAction, magazineId: String?, cid: String?, url: String?, navFrom: String?) {
    // The magazine id fills both section_id and magazine_id, and the target is always the email
    // target.
    UsageEvent.create(eventAction, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.section_id, magazineId)
        .set(UsageEvent.CommonEventData.magazine_id, magazineId)
        .set(UsageEvent.CommonEventData.partner_id, cid)
        .set(UsageEvent.CommonEventData.url, url)
        .set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.email)
        .set(UsageEvent.CommonEventData.nav_from, navFrom)
        .submit()
}

/**
 * Logs the magazine creation event
 * type [public_mag, private_mag] to denote status of magazine.
 * navFrom Place id for the section.
 * magazineId magazine Id for the section.
 */
fun submitVisibilityUsage(magazineVisibility: MagazineVisibility, eventDetails: Int, navFrom: String?, tapCount: Int?, magazineId: String? = null, magazineName: String? = null) {
    // Only privateMagazine maps to "private_mag"; every other visibility is logged as
    // "public_mag".
    createUsageEvent(
        if (magazineVisibility == MagazineVisibility.privateMagazine)
            "private_mag"
        else
            "public_mag",
        eventDetails,
        navFrom,
        magazineId,
        magazineName,
        tapCount
    ).submit()
}

/**
 * Logs an edit of the magazine
 * navFrom Place id for the section.
 * success to denote status of the action taken on magazine.
 */
fun logMagazineEdit(section: Section, type: UsageEvent.EventDataType, methodEventData: UsageEvent.MethodEventData?, navFrom: String?, success: Int) {
    // Every edit flow in this object reports through here, with success 1 or 0.
    UsageTracker.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section).apply {
        set(UsageEvent.CommonEventData.type, type)
        set(UsageEvent.CommonEventData.method, methodEventData)
        set(UsageEvent.CommonEventData.nav_from, navFrom)
        set(UsageEvent.CommonEventData.success, success)
    }.submit()
}

/**
 * Logs the event for the number of items in the section, not counting the section cover
 * section  the {@link Section} for which the event will be logged.
 */
fun submitSectionItemCount(section: Section) {
    // Cover items are excluded from the count: a section with 5 items, one of them a cover, logs
    // 4.
    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.type, section.feedType)
        .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.magazine_view)
        .set(UsageEvent.CommonEventData.number_items, section.items.filter { !it.isSectionCover }.size)
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .submit()
}

/**
 * Shows the edit magazine options
 * section [section]
 * navFrom Place id for the section.
 */
fun showMagazineEditMenu(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // The magazine is looked up by the section's magazine target and may be null.
    val magazine = FlipboardManager.instance.user.findMagazineByTarget(section.meta.magazineTarget)
    val sheet = ActionSheet.create(flipboardActivity)

    // The edit entry opens showMagazineMenu and is offered only when the magazine's author id
    // equals the current user's uid; the home and delete entries are added for every section.
    if (magazine?.author?.userid == FlipboardManager.instance.user.uid) { // the user owns this magazine
        val editMagazineTitle = StringUtils.format(flipboardActivity.getString(PackageItemWithoutSection.edit_magazine_title_format), magazine.title)
        sheet.addAction(editMagazineTitle) {
            showMagazineMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
    // The shared section entries come after the owner-only edit entry, which fixes their order in
    // the sheet.
    sheet.showSectionMenu(flipboardActivity, section, navMethod, navFrom)
    sheet.show()
}

/**
 * Shows an error message
 */
fun showErrorToast(activity: FlipboardActivity) {
    // The message is shown through the activity's share panel, not a toast.
    activity.sharePanel.showError(activity.resources.getString(PackageItemWithoutSection.error_message))
}

/**
 * Creates an edit box for the magazine field
 */
private fun showEditTextDialog(textDialog: TextInputDialog, activity: FlipboardActivity, magazine: Magazine, section: Section, fieldNameRes: Int, page: UsageEvent.MethodEventData, navFrom: String) {
    // The dialog cannot be cancelled by tapping outside, so it closes only through Save, Cancel or
    // a dismiss.
    textDialog.setTitle(fieldNameRes)
    textDialog.setCancelable(false)
    textDialog.setPositiveButton(PackageItemWithoutSection.save)
    textDialog.setNegativeButton(PackageItemWithoutSection.cancel)
    textDialog.setCallback(object : DialogCallback() {
        override fun onPositive(dialog: DialogFragment) {
            val editText = textDialog.inputView
            if (editText != null) {
                // Invalid input keeps the dialog open and plays the view's animation on the field,
                // so nothing is saved until the text passes validation.
                if (editText.isValid()) {
                    // Description edits keep the current title, and title edits keep the current
                    // description, so each save sends both fields.
                    if (fieldNameRes == titleEditDescription) {
                        saveMagazineEdits(activity, magazine, section, magazine.title, editText.text.toString(), page, navFrom)
                    } else {
                        saveMagazineEdits(activity, magazine, section, editText.text.toString(), magazine.description, page, navFrom)
                    }
                    dialog.dismiss()
                } else {
                    ViewUtils.animate(editText).start()
                }
            }
        }

        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }

        override fun onDismiss(dialog: DialogFragment) {
            // Every way the dialog closes passes through onDismiss, so the soft keyboard is hidden
            // after Save and after Cancel.
            ViewUtils.hideSoftKeyboard(activity)
        }
    })
    textDialog.show(activity, "edit_dialog")
}

/**
 * Shows the privacy options
 */
fun showPrivacyToggle(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // The mutable flag is shared by the stream's callbacks, so doFinally knows whether to log a
    // failure. It starts false and is set on each outcome.
    val privacyChangeFailed = Ref.BooleanRef()
    val sheet = ActionSheet.create(flipboardActivity)
    val privacyView = sheet.inflateView(ResourceIdsK.magazine_privacy_sheet)
    val privacyToggle: SwitchCompat = privacyView.findViewById(IdRes.magazine_action_privacy_toggle)
    val isPrivate = !magazine.isMagazineVisible
    // The switch shows "private", so a checked switch means the magazine is not visible.
    privacyToggle.isChecked = isPrivate
    privacyToggle.setOnCheckedChangeListener { button, _ ->
        if (magazine.isMagazineVisible == privacyToggle.isChecked) {
            val progress = ProgressDialog()
            progress.setMessage(PackageItemWithoutSection.saving_changes)
            progress.show(flipboardActivity.supportFragmentManager, "editing_magazine")
            // The new visibility comes from the switch's new state: checked means private.
            val visibility = if (button.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine

            val flapApi = FlipboardManager.instance.flapClient.api
            flapApi.editMagazine(
                magazine.magazineTarget,
                visibility.key,
                magazine.title,
                magazine.description ?: "",
                magazine.magazineContributorsCanInviteOthers
            ).observeOnMainThread()
                .subscribeOnIo()
                .doOnNext {
                    // On success, the local magazine takes the new visibility, replaces the stored
                    // copy and the section is refreshed. The success event is logged here, and the
                    // failure event is logged only in doFinally.
                    if (it.success) {
                        privacyChangeFailed.element = false
                        magazine.magazineVisibility = visibility
                        FlipboardManager.instance.user.replaceMagazine(magazine)
                        flipboardActivity.sharePanel.showSuccess(flipboardActivity.getString(PackageItemWithoutSection.changes_saved))
                        refreshSection(section, true, false)
                        logMagazineEdit(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 1)
                    } else {
                        privacyChangeFailed.element = true
                        flipboardActivity.sharePanel.showError(flipboardActivity.getString(PackageItemWithoutSection.changes_save_failed))
                    }
                }
                .doOnError {
                    privacyChangeFailed.element = true
                    // Reverting the switch brings the UI back to the unchanged visibility; the
                    // guard above stops this from sending a new request.
                    button.isChecked = !button.isChecked
                    flipboardActivity.sharePanel.showError(flipboardActivity.getString(PackageItemWithoutSection.changes_save_failed))
                }
                .doFinally {
                    if (privacyChangeFailed.element) {
                        logMagazineEdit(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 0)
                    }
                    // The progress dialog is dismissed only while the activity is resumed.
                    if (flipboardActivity.isResumed) {
                        progress.dismiss()
                    }
                }
                .subscribe(ObserverAdapter())
        }
    }
    sheet.addView(privacyView)
    sheet.show()
}

/**
 * Shows the options to edit a magazine
 */
fun showMagazineMenu(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // Offers title, description, contributors, cover reset, privacy and delete entries. Delete
    // passes this magazine's own target instead of the default lookup by remote id.
    val sheet = ActionSheet.create(flipboardActivity)
    sheet.addAction(flipboardActivity.getString(PackageItemWithoutSection.magazine_editing_edit_title)) {
        editMagazineTitle(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    val editDescription = flipboardActivity.getString(titleEditDescription)
    sheet.addAction(editDescription) {
        editMagazineDescription(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    val inviteOthers = flipboardActivity.getString(PackageItemWithoutSection.magazine_menu_edit_contributors)
    sheet.addAction(inviteOthers) {
        FlipboardNavigator.openSectionById(flipboardActivity, section.remoteId, navFrom)
    }
    sheet.addAction(flipboardActivity.getString(PackageItemWithoutSection.action_sheet_reset_cover)) {
        resetMagazineCover(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    sheet.addAction(flipboardActivity.getString(PackageItemWithoutSection.magazine_menu_privacy)) {
        showPrivacyToggle(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    sheet.addAction(flipboardActivity.getString(PackageItemWithoutSection.action_sheet_delete_section), StringUtils.format(flipboardActivity.getString(PackageItemWithoutSection.action_sheet_delete_section_warning), section.displayTitle), titleTextColor = flipboardActivity.getThemeValue(ColorRes.warning_color)) {
        showDeleteMagazineDialog(flipboardActivity, section, navMethod, navFrom, magazine.magazineTarget)
    }
    sheet.show()
    // The entry into the settings menu is recorded when the sheet is shown, before the user picks
    // any action.
    SectionSheetHelper.submitEditTap(section, navFrom)
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .submit()
}

/**
 * Adds the home and delete actions for a section to the sheet
 */
fun ActionSheet.showSectionMenu(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, showDeleteOption: Boolean = true) {
    // A section already in favorites gets a warned remove entry with a confirm dialog; otherwise
    // an add entry is offered unless it is a thanks section. A thanks section that is not a
    // favorite gets neither.
    if (FavoritesManager.containsSection(section)) {
        val removeFromFlipboard = flipboardActivity.getString(PackageItemWithoutSection.action_sheet_remove_from_home)
        val warningText = StringUtils.format(flipboardActivity.getString(PackageItemWithoutSection.action_sheet_remove_from_home_warning), section.displayTitle)
        addAction(removeFromFlipboard, warningText, titleTextColor = flipboardActivity.getThemeValue(ColorRes.warning_color)) {
            val removeFromHome = DialogBuilder()
            removeFromHome.setTitle(flipboardActivity.getString(PackageItemWithoutSection.action_sheet_remove_from_home))
            removeFromHome.setPositiveButton(PackageItemWithoutSection.remove)
            removeFromHome.setNegativeButton(PackageItemWithoutSection.cancel)
            removeFromHome.setCallback(object : DialogCallback() {
                override fun onPositive(dialog: DialogFragment) {
                    // Removal and addition both use "toc" as the favorites origin and log
                    // remove_from_home or add_to_home through runWithLoadingDialog.
                    runWithLoadingDialog(FavoritesManager.removeFavorite(section, "toc"), flipboardActivity, "toc", section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
                }
            })
            removeFromHome.show(flipboardActivity, "remove_from_home")
        }
    } else if (!section.isThanksSection()) {
        addActionFromResources(PackageItemWithoutSection.action_sheet_add_to_home) {
            runWithLoadingDialog(FavoritesManager.addFavorite(section, "toc"), flipboardActivity, "toc", section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
        }
    }

    // Delete appears only when allowed by the caller and the section is a board or a magazine
    // authored by the current user.
    if (showDeleteOption && (section.isBoard || (FlipboardManager.instance.user.findMagazineByTarget(section.meta.magazineTarget)
            ?.author?.userid == FlipboardManager.instance.user.uid))
    ) {
        addAction(flipboardActivity.getString(PackageItemWithoutSection.action_sheet_delete_section), StringUtils.format(flipboardActivity.getString(PackageItemWithoutSection.action_sheet_delete_section_warning), section.displayTitle), titleTextColor = flipboardActivity.getThemeValue(ColorRes.warning_color)) {
            // Boards use the board delete dialog with their board id; magazines use the default
            // target lookup in showDeleteMagazineDialog.
            if (section.isBoard) {
                SectionActions.showDeleteBoardDialog(section, flipboardActivity, section.boardId, navMethod, navFrom)
            } else {
                showDeleteMagazineDialog(flipboardActivity, section, navMethod, navFrom)
            }
        }
    }
}

/**
 * The default magazineTarget is computed at each call by finding the user's magazine with the
 * section's remote id, and it is null when there is none.
 */
fun showDeleteMagazineDialog(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, magazineTarget: String? = FlipboardManager.instance.user.findMagazineByRemoteId(section.remoteId)?.magazineTarget) {
    val deleteDialog = DialogBuilder()
    deleteDialog.setTitle(flipboardActivity.getString(PackageItemWithoutSection.delete_magazine_title))
    deleteDialog.setMessage(StringUtils.format(flipboardActivity.getString(PackageItemWithoutSection.delete_magazine_message_format), section.displayTitle))
    deleteDialog.setPositiveButton(PackageItemWithoutSection.delete)
    deleteDialog.setNegativeButton(PackageItemWithoutSection.cancel)
    deleteDialog.setCallback(object : DialogCallback() {
        override fun onPositive(dialog: DialogFragment) {
            super.onPositive(dialog)
            // A null or empty target shows the error message and deletes nothing.
            if (magazineTarget.isNullOrEmpty()) {
                showErrorToast(flipboardActivity)
            } else {
                // A favorited magazine is first removed from favorites, and deleteMagazine runs
                // only if that removal emits. On error the delete is logged as failed and the
                // magazine stays.
                if (FavoritesManager.containsSection(section)) {
                    val loadingDialog = ProgressDialog()
                    loadingDialog.setMessage(PackageItemWithoutSection.loading)
                    loadingDialog.show(flipboardActivity, " delete_magazine")
                    FavoritesManager.removeFavorite(section, "profile")
                        .observeOnMainThread()
                        .subscribeOnIo()
                        .bindToActivity(flipboardActivity)
                        .doOnError {
                            logMagazineEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                            showErrorToast(flipboardActivity)
                        }
                        .doOnNext {
                            logMagazineEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                            MagazineActions.deleteMagazine(flipboardActivity, magazineTarget)
                        }
                        .doFinally { loadingDialog.dismiss() }
                        .subscribe(ObserverAdapter())
                } else {
                    // A magazine that is not a favorite is deleted directly, and no delete edit
                    // event is logged on this path.
                    MagazineActions.deleteMagazine(flipboardActivity, magazineTarget)
                }
            }
        }
    })
    deleteDialog.show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
}

/**
 * Create a popup for description edit and make corresponding request
 */
fun editMagazineDescription(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val editDescription = TextInputDialog().apply {
        // The multi-line description allows up to 8 lines and starts sentences with capitals. No
        // validator is attached here, unlike the title dialog.
        inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        maxLines = 8
        initialText = magazine.description
    }

    showEditTextDialog(editDescription, flipboardActivity, magazine, section, titleEditDescription, navMethod, navFrom)
}

/**
 * Create a popup for title edit and make corresponding request
 */
fun editMagazineTitle(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val editTitle = TextInputDialog().apply {
        // The title starts words with capitals and turns off suggestions, and it is shown on one
        // line.
        inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        // Field limit; the validator below accepts up to this full length.
        maxCharacters = 140
        singleLine = true
        initialText = magazine.title
        textWatchers.add(object : TextValidator("") {
            // Example: an empty title, or one of 141 characters, returns false, so Save animates
            // the field and keeps the dialog open.
            override fun validate(text: CharSequence, strict: Boolean): Boolean {
                // Allows 1 to 140 characters, matching the field limit. The flag is FLEditText's
                // strict (final) check, true on Save, so it must not decide validity.
                return text.isNotEmpty() && text.length <= 140
            }
        })
    }
    showEditTextDialog(editTitle, flipboardActivity, magazine, section, PackageItemWithoutSection.magazine_title_field, navMethod, navFrom)
}

/**
 * Find the corresponding toc section on the server and do a action
 *
 * This will send one async call on each call
 */
fun fetchMagazineTarget(remoteId: String): Observable<Optional<TocSection?>> {
    // Every call fetches the full board list again; no result is cached.
    return FlipboardManager.instance.flapClient.client.getBoards()
        .observeOnMainThread()
        .subscribeOnIo()
        .map { boardsResponse: BoardsResponse ->
            val section = boardsResponse.getResults().firstOrNull { section ->
                section.magazines.any {
                    // Ids are compared through sameRemoteId, not plain string equality.
                    Section.Factory.sameRemoteId(remoteId, it.remoteid)
                }
            }
            Optional<TocSection?>(section)
        }
        .onErrorReturn {
            // Any request or mapping error becomes an empty result, so subscribers take their
            // not-found path instead of getting an error.
            Optional(null)
        }
}

/**
 * Ends a title or description save started by saveMagazineEdits. It logs the result from the
 * calling thread, then does all UI work on the main thread.
 */
private class MagazineEditCallback(private val section: Section, private val methodEventData: UsageEvent.MethodEventData?, private val navFrom: String, private val magazine: Magazine, private val activity: FlipboardActivity, private val r: Runnable, private val progress: ProgressDialog) : ApiRequests.RequestCallback<Map<String, Any?>> {
    override fun onFailure(message: String) {
        // A failure is logged and shown, and the store is not updated with the magazine.
        logMagazineEdit(section, UsageEvent.EventDataType.edit_title_description, methodEventData, navFrom, 0)
        FlipboardManager.instance.runOnMainFunction {
            dismissAfterEdit()
            activity.sharePanel.showError(activity.getString(PackageItemWithoutSection.changes_save_failed))
        }
    }

    fun dismissAfterEdit() {
        // Cancelling the pending runnable first means a dialog still waiting for its 500 ms delay
        // is never shown.
        FlipboardManager.instance.cancelCallbacks(r)
        // The dialog is dismissed only while the activity is resumed, and only once shown: one
        // never shown has no fragment manager, and dismissing it throws.
        if (activity.isResumed && progress.isAdded) {
            progress.dismiss()
        }
    }

    override fun onSuccess(result: Map<String, Any?>) {
        logMagazineEdit(section, UsageEvent.EventDataType.edit_title_description, methodEventData, navFrom, 1)
        FlipboardManager.instance.runOnMainFunction {
            // Stores the magazine that already carries the new title and description before the UI
            // is updated.
            FlipboardManager.instance.user.replaceMagazine(magazine)
            dismissAfterEdit()
            activity.sharePanel.showSuccess(activity.getString(PackageItemWithoutSection.changes_saved))
            // The section is refreshed after the success message, so the feed reloads with the
            // saved fields.
            refreshSection(section, true, false)
        }
    }
}

/**
 * Builds, but does not submit, a magazine create event; callers add fields and submit.
 * number_items is the user's current magazine count, and the last argument is stored as tap_count.
 */
fun createUsageEvent(type: String, success: Int, navFromPlaceId: String?, magazineId: String?, magazineName: String?, titleLength: Int?): UsageEvent = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine).apply {
    set(UsageEvent.CommonEventData.type, type)
    set(UsageEvent.CommonEventData.magazine_id, magazineId)
    set(UsageEvent.CommonEventData.magazine_name, magazineName)
    set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)
    set(UsageEvent.CommonEventData.success, success)
    set(UsageEvent.CommonEventData.nav_from, navFromPlaceId)
    set(UsageEvent.CommonEventData.tap_count, titleLength)
}
}
