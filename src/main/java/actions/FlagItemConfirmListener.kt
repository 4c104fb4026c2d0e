/*
 * Flags a feed item once the flag dialog is confirmed. It may first hide the item's source, then
 * emits a feedback event and sends one of two flag requests. The request runs on the IO scheduler
 * and only its outcome is logged. The caller's onFlag fires at once without waiting for the
 * response; negative and cancel both route to onCancel.
 */
package actions

import android.util.Log
import android.view.View
import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import io.reactivex.rxjava3.schedulers.Schedulers
import flipboard.model.FeedItem
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.util.FlipLog
import observers.ObserverAdapter

class FlagItemConfirmListener(private val hideSource: Boolean, private val item: FeedItem, private val section: Section, private val reason: String, private val onFlag: View.OnClickListener?, private val onCancel: View.OnClickListener?) : DialogCallback() {
    override fun onPositiveClicked(dialog: DialogFragment) {
        if (hideSource) {
            // Hiding the source runs before the request and no matter how it ends.
            FlipboardManager.requireInstance().user.hideSourceUrl(item)
        }

        FlipboardManager.requireInstance().user.feedbackEvents.emit(User2.ItemFeedback(User2.FeedbackReason.FLAGGED_ITEM, item))

        val sectionIdToReportWhenFlagged = item.sectionIdToReportWhenFlagged
                ?: section.getRemoteId()
        val feedItemSocialId = item.feedItemSocialId
        // Section covers are flagged by section id and reason; other items use the social id and
        // source URL.
        val flagRequest = if (item.isSectionCover) {
            FlipboardManager.requireInstance().flapClient.api.flagItemByType(sectionIdToReportWhenFlagged, reason)
        } else {
            // In community sections the given reason is replaced by a fixed group-post reason.
            val actualReason = if (section.isCommunity()) "reportGroupPost" else reason
            FlipboardManager.requireInstance().flapClient.api.flagContent(feedItemSocialId, sectionIdToReportWhenFlagged, item.sourceURL, actualReason)
        }
        // Subscribing starts the request; both callbacks only write log lines.
        flagRequest.subscribeOn(Schedulers.io())
                .doOnNext { socialActionResponse -> handleFlagResponse(feedItemSocialId, socialActionResponse) }
                .doOnError { throwable -> handleFlagError(feedItemSocialId, throwable) }
                .subscribe(ObserverAdapter())
        // Called with a null view, so listeners must not rely on one.
        onFlag?.onClick(null)
    }

    /**
     * Declining and cancelling both end in onCancel.
     */
    override fun onNegativeClick(dialog: DialogFragment) {
        onCancel?.onClick(null)
    }

    override fun onCancel(dialog: DialogFragment) {
        onCancel?.onClick(null)
    }

    private fun handleFlagResponse(itemId: String, socialActionResponse: FlipboardBaseResponse) {
        // Success goes to the SocialActions log, tagged with its name unless it is the main log;
        // failure always goes to the main log.
        if (socialActionResponse.success) {
            val log = SocialActions.instance.log
            if (log.isEnabled) {
                Log.i(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "successfully flagged item $itemId")
            }
        } else if (FlipLog.main.isEnabled) {
            Log.w(FlipLog.tag, "failed to flag $itemId")
        }
    }

    private fun handleFlagError(itemId: String, throwable: Throwable) {
        if (FlipLog.main.isEnabled) {
            Log.w(FlipLog.tag, "failed to flag $itemId")
        }
    }
}
