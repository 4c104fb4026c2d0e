package flipboard.gui.section

import android.content.Intent
import android.net.Uri
import android.view.View
import actions.ActionSheet
import actions.ImageSaver
import app.common.observeOnMainThread
import app.lifecycle.LifecycleEvent
import app.lifecycle.lifecycleEvents
import app.resources.R.string as StringRes
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.User2
import flipboard.util.BitmapUtil
import io.reactivex.rxjava3.disposables.Disposable
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import kotlin.jvm.internal.Ref
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The overflow menu of a feed item: a sheet of what can be done with it (share it, open it in
 * the browser, save its image), each offered when the item allows it and the caller asks for it.
 */
object FeedItemMenu {

    /** While [activity] lives, acknowledges each item that its menu flagged with a note over [contentView]. */
    @JvmStatic
    fun createItemActionObservable(activity: FlipboardActivity, contentView: View): Disposable =
        FlipboardManager.requireInstance().user.feedbackEvents.asObservable()
            .filter { it.type == User2.FeedbackReason.FLAGGED_ITEM }
            .observeOnMainThread()
            .takeUntil(activity.lifecycleEvents().filter { it == LifecycleEvent.DESTROY })
            .subscribe { BitmapUtil.showToast(contentView, activity.getText(StringRes.flagged_item_text), Snackbar.LENGTH_SHORT) }

    /**
     * Shows the menu for [item] in [section]. [showShare] offers sharing the item's link, [showSave]
     * saving its image; opening the link in the browser is offered whenever it has one.
     */
    @JvmStatic
    fun showOverflowMenu(
        activity: FlipboardActivity,
        anchor: View?,
        item: FeedItem,
        section: Section?,
        itemView: View? = null,
        contentView: View? = null,
        backgroundColorRes: Int = 0,
        isArticleTextEnabled: Boolean = false,
        borderless: Boolean = false,
        hideTopicOption: Boolean = false,
        showFlip: Boolean = true,
        isSponsoredStoryboard: Boolean = false,
        filter: UsageEvent.Filter? = null,
        showLike: Boolean = true,
        showShare: Boolean = true,
        showSave: Boolean = false
    ) {
        val sheet = ActionSheet.create(activity)
        if (item.hasReason()) {
            buildReasonText(activity, item, section, "overflow_menu")?.let { sheet.addHeader(it) }
        }
        val link = item.getSourceUrl()
        if (showShare && !link.isNullOrBlank()) {
            sheet.addAction(activity.getString(flipboard.app.R.string.share)) {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, item.getTitle())
                    .putExtra(Intent.EXTRA_TEXT, link)
                activity.startActivity(Intent.createChooser(send, null))
            }
        }
        if (!link.isNullOrBlank()) {
            sheet.addAction(link) { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
        }
        if (showSave && item.getAvailableImage() != null) {
            sheet.addAction(activity.getString(flipboard.app.R.string.save)) { ImageSaver.saveImage(activity, item, section) }
        }
        sheet.show()
    }

    /** The menu with the usual options; [isTablet] lays it out for tablets. */
    @JvmStatic
    fun showOverflowMenuWithDefaults(
        activity: FlipboardActivity,
        anchor: View?,
        item: FeedItem,
        section: Section?,
        itemView: View? = null,
        contentView: View? = null,
        showFlip: Boolean = true,
        showShare: Boolean = true,
        showLike: Boolean = true,
        showMute: Boolean = true,
        isTablet: Boolean = false
    ) = showOverflowMenu(activity, anchor, item, section, itemView, contentView, showFlip = showFlip, showLike = showLike, showShare = showShare)

    @JvmStatic
    fun showOverflowMenuWithDefaults(
        activity: FlipboardActivity,
        anchor: View?,
        item: FeedItem,
        section: Section?,
        showFlipOption: Boolean,
        showShareOption: Boolean,
        showSaveOption: Boolean
    ) = showOverflowMenu(activity, anchor, item, section, showFlip = showFlipOption, showShare = showShareOption, showSave = showSaveOption)

    /** Shows [sheet] with the options gathered for [item] so far, while [activity] is still open. */
    @JvmStatic
    fun showFallbackOptionsStatic(
        sheet: ActionSheet, activity: FlipboardActivity, item: FeedItem, itemSetA: Set<*>?, itemSetB: Set<*>?, itemList: List<*>?,
        callback: (() -> Any?)?, listener: Ref.ObjectRef<*>?, observerA: Ref.BooleanRef?, observerB: Ref.BooleanRef?
    ) {
        if (!activity.isFinishing) {
            sheet.show()
        }
    }

    /** Once the boards of [section] are known, shows the options of [item] as [showFallbackOptionsStatic] does. */
    @JvmStatic
    fun onBoardResponse(
        sheet: ActionSheet, listener: Ref.ObjectRef<*>?, section: Section?, callback: (() -> Any?)?, itemList: List<*>?,
        activity: FlipboardActivity, item: FeedItem, itemSetA: Set<*>?, itemSetB: Set<*>?, itemSetC: Set<*>?,
        observerA: Ref.BooleanRef?, observerB: Ref.BooleanRef?, response: BoardsResponse
    ) = showFallbackOptionsStatic(sheet, activity, item, itemSetA, itemSetB, itemList, callback, listener, observerA, observerB)

    /** Why [item] is in the feed, as the server said; null when it did not say. */
    @JvmStatic
    fun buildReasonText(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String): String? =
        item.getReason()?.text?.takeIf { it.isNotBlank() }
}
