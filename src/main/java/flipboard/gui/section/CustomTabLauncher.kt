/*
 * Builds and opens a Chrome Custom Tab for a feed post, with a themed toolbar, a share action
 * button, share and comments menu items and a custom close icon. openCustomTab assembles the
 * CustomTabsIntent from the private PendingIntent builders, submits an item "enter" usage event,
 * records a start time, and stores a callback on the activity that reports time spent through
 * trackTimeSpent. The page URL prefers ampUrl over sourceUrl. CustomTabOpener also receives a
 * lambda that opens the item through SectionItemNavigator.openItemInternal. isCustomTabsEnabled
 * reads the global preference that SectionItemNavigator.openItem checks before routing a post
 * here.
 */
package flipboard.gui.section

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import actions.CustomTabOpener
import app.common.getColorCompat
import app.common.getDrawableOrThrow
import app.common.PendingIntentFlags.withMutabilityFlag
import app.resources.R.anim as AnimRes
import resources.R.color as ColorRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.string as StringRes
import app.usage.AdTracker
import keys.ItemKeys
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.usage.UsageEvent

/**
 * Launches content in Chrome Custom Tabs
 */
object CustomTabLauncher {

    /**
     * Renders a drawable resource into a new ARGB_8888 bitmap at the drawable's intrinsic size,
     * because the Custom Tabs builder takes icons as bitmaps. The drawable needs a positive
     * intrinsic width and height, since createBitmap rejects sizes of zero or less, such as the -1
     * reported by a drawable with no intrinsic size.
     */
    private fun drawableToBitmap(context: Context, drawableRes: Int): Bitmap {
        val drawable: Drawable = context.getDrawableOrThrow(drawableRes)
        val bitmap: Bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Bounds must cover the whole canvas, or the drawable would draw nothing or only part of
        // the bitmap.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun buildCommentsIntent(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, filter: UsageEvent.Filter?): PendingIntent {
        val intent = CommentsActivity.createIntentWithFilter(activity, section, item, navFrom, false, filter)

        // All three PendingIntent builders use request code 7777 with FLAG_CANCEL_CURRENT, so a
        // matching PendingIntent from an earlier launch is cancelled and replaced with this one's
        // extras.
        return PendingIntent.getActivity(activity.applicationContext, 7777, intent,
            withMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT, false))
    }

    /**
     * sourceUrl may be null, in which case the share screen gets a null EXTRA_TEXT.
     */
    private fun buildShareIntent(activity: FlipboardActivity, sourceUrl: String?): PendingIntent {
        val intent = Intent(activity, ShareActivity::class.java)
        intent.putExtra(Intent.EXTRA_TEXT, sourceUrl)
        intent.putExtra("flipboard.extra.navigating.from", "detail")
        intent.putExtra("flipboard.extra.from.custom.tab", true)

        return PendingIntent.getActivity(activity.applicationContext, 7777, intent,
            withMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT, false))
    }

    private fun buildIntentShareIntent(activity: FlipboardActivity, item: PostItem<FeedItem>, section: Section, navFrom: String): PendingIntent {
        return PendingIntent.getActivity(activity.applicationContext, 7777,
            IntentShareActivity.createIntent(activity, section, item, navFrom),
            withMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT, false))
    }

    /**
     * Duration comes from elapsedRealtime, which is monotonic and not affected by changes to the
     * wall clock; for example, a start of 10000 ms and a call at 25000 ms gives 15000. The same
     * duration goes to SectionTracker listeners under the section's remoteId and into an item
     * "viewed" event as time_spent.
     */
    private fun trackTimeSpent(startTime: Long, section: Section, item: PostItem<FeedItem>) {
        val duration = SystemClock.elapsedRealtime() - startTime

        SectionTracker.listeners.emit(SectionKey(section.remoteId, duration))

        val usageEvent = AdTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item.legacyItem, null)
        usageEvent.set(UsageEvent.CommonEventData.time_spent, duration)
        usageEvent.submit()
    }

    /**
     * Read on every access, so a changed preference applies to the next open. It is false when
     * unset.
     */
    val isCustomTabsEnabled: Boolean
        get() = GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_use_chrome_custom_tabs", false)

    /**
     * Ignores context and uri and reopens the item with no round-up index. It calls
     * openItemInternal rather than openItem, so it cannot route back into a custom tab.
     */
    private fun openAmpLink(item: PostItem<FeedItem>, section: Section, positionInPage: Int, activity: FlipboardActivity,
                            shouldLog: Boolean, button: View?, navFrom: String, context: Context, uri: Uri) {
        SectionItemNavigator.openItemInternal(item, section, positionInPage, null, activity, shouldLog,
            button, navFrom)
    }

    /**
     * @param viewForStartingActivity view used to animate new activity
     */
    fun openCustomTab(item: PostItem<FeedItem>,
                      section: Section,
                      positionInPage: Int,
                      activity: FlipboardActivity,
                      shouldLog: Boolean,
                      viewForStartingActivity: View?,
                      navFrom: String,
                      filter: UsageEvent.Filter?) {
        val actionButtonIcon = drawableToBitmap(activity, DrawableRes.custom_tab_action_icon)

        val color = activity.getColorCompat(ColorRes.custom_tab_primary)

        // The activity's customTabSession is attached to the tab.
        val builder = CustomTabsIntent.Builder(activity.customTabSession).setToolbarColor(color)

        // Enter and exit animations are set only on phones; other devices keep the browser's
        // defaults.
        if (FlipboardManager.instance.isPhone()) {
            builder.setStartAnimations(activity, AnimRes.custom_tab_open_enter, AnimRes.custom_tab_open_exit)
            builder.setExitAnimations(activity, AnimRes.custom_tab_close_enter, AnimRes.custom_tab_close_exit)
        }

        val closeButtonIcon = drawableToBitmap(activity, DrawableRes.custom_tab_close_icon)

        val shareText = activity.getString(StringRes.custom_tab_share_label)
        val intentShare = activity.getString(StringRes.custom_tab_action_label)
        val commentsText = activity.getString(StringRes.custom_tab_comments_label)

        // The action button always passes "detail" as navFrom, while the comments item receives
        // the caller's navFrom and filter.
        builder.setActionButton(actionButtonIcon, intentShare, buildIntentShareIntent(activity, item, section, "detail"))
            .addMenuItem(shareText, buildShareIntent(activity, item.sourceUrl))
            .addMenuItem(commentsText, buildCommentsIntent(activity, section, item.legacyItem, navFrom, filter))
            .setCloseButtonIcon(closeButtonIcon)
            .setSecondaryToolbarColor(activity.getColorCompat(ColorRes.custom_tab_secondary))

        val customTabIntent = builder.build()

        val usageEvent = AdTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item.legacyItem, null)
        val topicTag: String? = item.legacyItem.topicSectionLink?.topicTag
        // topicTag is null when the item has no topic section link, and it is set as target_id
        // either way.
        usageEvent.set(UsageEvent.CommonEventData.target_id, topicTag)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (filter != null) {
            usageEvent.set(UsageEvent.CommonEventData.filter, filter)
        }
        usageEvent.submit(true)

        // The start time is taken only after the enter event is submitted, and the callback below
        // measures from this point.
        val startTime = SystemClock.elapsedRealtime()

        // Replaces any earlier callback on the activity, so only the most recently opened tab
        // reports its time spent.
        activity.tabSessionCallback = { trackTimeSpent(startTime, section, item) }
        val url = Uri.parse(if (item.ampUrl != null) item.ampUrl else item.sourceUrl)

        CustomTabOpener.open(activity, customTabIntent, url, ItemKeys.keyFor(item)) { context, uri -> openAmpLink(item, section, positionInPage, activity, shouldLog, viewForStartingActivity, navFrom, context, uri) }
    }
}
