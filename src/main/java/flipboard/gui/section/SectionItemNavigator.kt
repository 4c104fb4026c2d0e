/*
 * Routes a tap on a feed item to the screen that fits it. openItem sends posts that are not
 * flipmag items to CustomTabLauncher when custom tabs are enabled, and sends everything else to
 * openItemInternal. openItemInternal unwraps native ads, logs ad clicks, and branches by item kind
 * to section navigation, album detail, comments, video playback, or the item detail activity. The
 * detail paths end in applyLaunchExtras, which adds position extras, adds items missing from the
 * section, and starts the activity with request code 20034.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import actions.VideoPostUsage
import actions.SocialActions
import app.button.ButtonLinkHandler
import app.resources.R.anim as AnimRes
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.AlbumItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.NativeAdItem
import flipboard.model.PostItem
import flipboard.model.RoundupItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.AdManager3
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardNavigator
import app.usage.AdTracker

/** Opens the items of a section feed, each the way its kind asks. */
object SectionItemNavigator {

fun openItem(item: ValidItem<FeedItem>, section: Section, positionInPage: Int,
    indexInRoundUp: Int? = null, activity: FlipboardActivity,
    shouldLog: Boolean, sourceView: View?, navFrom: String,
    isPrimarySection: Boolean = false, isReadItLaterFragment: Boolean = false, filter: UsageEvent.Filter? = null) {
    // Only PostItem instances can go to a custom tab; any other item falls through to
    // openItemInternal.
    val postItem = item as? PostItem<FeedItem>
    if (postItem != null && !postItem.legacyItem.isFlipmagItem
            && CustomTabLauncher.isCustomTabsEnabled) {
        CustomTabLauncher.openCustomTab(postItem, section, positionInPage, activity, shouldLog,
            sourceView, navFrom, filter)
    } else {
        openItemInternal(item, section, positionInPage, indexInRoundUp, activity, shouldLog,
            sourceView, navFrom, isReadItLaterFragment, isPrimarySection, filter)
    }
}

/**
 * Forwards to openItem with no filter and isReadItLaterFragment false.
 */
fun openItemSimple(item: ValidItem<FeedItem>, section: Section, positionInPage: Int,
        indexInRoundUp: Int?, activity: FlipboardActivity, shouldLog: Boolean,
        sourceView: View?, navFrom: String, isPrimarySection: Boolean) {
    openItem(item, section, positionInPage, indexInRoundUp, activity, shouldLog, sourceView,
        navFrom, isPrimarySection)
}

// Opens the item according to its kind: ad deeplink, section link, album, status, video or detail view.
internal fun openItemInternal(item: ValidItem<FeedItem>,
        section: Section,
        positionInPage: Int,
        indexInRoundUp: Int? = null,
        activity: FlipboardActivity,
        shouldLog: Boolean,
        sourceView: View?,
        navFrom: String,
        isReadItLaterFragment: Boolean = false,
        isPrimarySection: Boolean = false,
        filter: UsageEvent.Filter? = null) {

    val flintAd: Ad?

    var targetItem: ValidItem<FeedItem> = item
    // For a native ad with an Ad attached, the click is logged first. If the ad asks for deeplink
    // clicks, its sourceUrl opens in an ACTION_VIEW activity and nothing else runs. Otherwise
    // routing continues with the wrapped item.
    if (item is NativeAdItem && item.flintAd is Ad) {
        AdManager3.logAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd as Ad, false)
        if ((item.flintAd as Ad).deeplink_clicks) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceUrl))
            activity.startActivity(intent)
            return
        }
        targetItem = item.item
        flintAd = item.flintAd as Ad
    } else {
        flintAd = null
    }

    // Section cover items open nothing.
    if (targetItem is SectionCoverItem) {
        return
    } else if (targetItem is SectionLinkItem) {
        // Only "layout" is rewritten; for example "layout" becomes "section_item", while any other
        // value passes through unchanged.
        val upgradeNavFrom = if (navFrom == "layout") {
            "section_item"
        } else {
            navFrom
        }

        // The ad, if any, is passed along so that the section link keeps it.
        val navItem = SectionNavigator.navigator.fromLink(targetItem.sectionLink, flintAd, section)
        navItem.openSection(activity, upgradeNavFrom, section.remoteId, targetItem.id, filter = filter)
    } else if (targetItem is AlbumItem) {
        // click on item album
        SocialActions.openItemDetail(item.legacyItem, activity, "item-album")
    } else if (targetItem is StatusItem) {
        SocialActions.openComments(item.legacyItem, section, activity, "layout_item", false, filter)
    } else if (FlipboardManager.instance.isTabletMode && targetItem !is VideoItem) {

        val intent = FlipboardNavigator.buildDetailIntentWithFilter(activity, item.id,
            section.remoteId, false, navFrom, isPrimarySection, filter)
        applyLaunchExtras(intent, item, flintAd, section, positionInPage, indexInRoundUp, activity, sourceView, isReadItLaterFragment)

    } else if (targetItem is VideoItem) {
        val vsi = section.remoteId
        // rendered is the more-stories link's remoteId. It is null when the link or its remoteId
        // is absent, or when the section shows a video icon.
        val rendered = item.moreStoriesSectionLink?.let { link ->
            link.remoteId?.takeUnless { section.meta.videoIcon }
        }
        VideoPostUsage.logVideoOpen(activity, vsi, rendered, item.legacyItem.idString,
            item.legacyItem, item.legacyItem.videoUrl, navFrom, true, false, filter = filter)
    } else {
        if (targetItem is RoundupItem) {
            AdTracker.logRoundupItem(section, item.legacyItem, 0)
        }

        // Button handling applies only when the config enables it and either does not require
        // Wi-Fi or the device is on Wi-Fi. For example, with wifi-only set and the device on
        // cellular, the item goes straight to launchItemActivity.
        if (ConfigManager.config.openLayoutLinksInButton &&
            (!ConfigManager.config.openLayoutLinksInButtonOnWifiOnly ||
                FlipboardManager.instance.networkMonitor.isWifi)
        ) {
            ButtonLinkHandler.openWithButtonOrFallback(item.legacyItem.sourceURL,
                    activity, section, item.legacyItem, navFrom, true,
                    item.isInGroup || item.legacyItem.parentGroup != null,
                    section.isMagazine, section.isBundle, isPrimarySection,
                    filter) { launchItemActivity(activity, section, item, flintAd, positionInPage, indexInRoundUp, shouldLog, sourceView, navFrom, isPrimarySection, isReadItLaterFragment, filter) }
        } else {
            launchItemActivity(activity, section, item, flintAd, positionInPage, indexInRoundUp, shouldLog, sourceView, navFrom, isPrimarySection, isReadItLaterFragment, filter)
        }
    }
}

/**
 * Builds the detail intent, passing whether FlipboardNavigator reports the item as openable. When
 * shouldLog is true it adds launch-source extras before applyLaunchExtras starts the activity.
 */
private fun launchItemActivity(activity: FlipboardActivity,
                               section: Section,
                               item: ValidItem<FeedItem>,
                               flintAd: Ad?,
                               positionInPage: Int,
                               indexInRoundUp: Int? = null,
                               shouldLog: Boolean,
                               sourceView: View?,
                               navFrom: String?,
                               isPrimarySection: Boolean = false,
                               isReadItLaterFragment: Boolean = false,
                               filter: UsageEvent.Filter? = null) {
    val intent = FlipboardNavigator.buildDetailIntentWithFilter(activity, item.id,
        section.remoteId, FlipboardNavigator.isItemOpenable(activity, item.legacyItem), navFrom,
        isPrimarySection, filter)
    if (shouldLog) {
        intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
        intent.putExtra("opened_from_seneca", true)
    }
    applyLaunchExtras(intent, item, flintAd, section, positionInPage, indexInRoundUp, activity, sourceView, isReadItLaterFragment)
}

private fun applyLaunchExtras(intent: Intent, item: ValidItem<FeedItem>, flintAd: Ad?,
        section: Section, positionInPage: Int, indexInRoundUp: Int?,
        activity: FlipboardActivity, sourceView: View?, isReadItLaterFragment: Boolean) {
    // positionInPage is stored under "pages_since_last_ad", and isReadItLaterFragment is stored
    // under "extra_item_promoted".
    intent.putExtra("pages_since_last_ad", positionInPage)
    intent.putExtra("extra_item_promoted", isReadItLaterFragment)
    indexInRoundUp?.let {
        intent.putExtra("position_in_round_up_item_carousel", it)
    }
    // An item the section cannot find by id is added through addAdItems before the activity
    // starts.
    if (section.findItem(item.id) == null) {
        section.addAdItems(listOf(item.legacyItem))
    }
    // On tablets with a source view, the detail screen scales up from that view's full bounds.
    // Otherwise it starts for result and uses the default animation, except for image items.
    if (FlipboardManager.instance.isTabletMode && sourceView != null) {
        val options = ActivityOptions.makeScaleUpAnimation(sourceView, 0, 0, sourceView.width, sourceView.height)
        FlipboardNavigator.startItemActivityWithOptions(activity, item.legacyItem, section, intent, 20034, options.toBundle())
    } else {
        FlipboardNavigator.startItemActivityForResult(activity, item.legacyItem, section, intent, 20034)
        // Override item opening animation
        if (item is ImageItem) {
            // overridePendingTransition has to come right after the start call to replace that
            // launch's animation. The tap-to-expand metric is logged only when the image item
            // carries one.
            activity.overridePendingTransition(AnimRes.image_item_open, 0)
            item.adMetricValues
                    ?.tapToExpand
                    ?.let { AdManager3.logAdMetricDefault(it, flintAd, true, false) }
        }
    }
}
}
