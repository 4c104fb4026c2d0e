/*
 * Decides whether a link should open through a Button SDK purchase path and, when it should,
 * fetches and starts that path, running a caller-supplied fallback otherwise. canOpenWithButton
 * makes the choice from remote config read through ConfigManager.config: ad domains, publisher
 * domains, magazine section ids and per-domain configs. openWithButtonOrFallback gates on it and
 * calls openUrlWithButton, which may append a pub ref parameter and fetch the path.
 * onPurchasePathFetched starts the path, and trackButtonOpen records usage events once start
 * reports back, running the fallback on failure.
 */
package app.button

import android.content.Context
import app.usage.AdTracker
import app.viewhistory.ViewHistoryHelper
import actions.CrashLogger
import settings.ButtonSettings
import com.usebutton.sdk.Button
import com.usebutton.sdk.purchasepath.PurchasePath
import com.usebutton.sdk.purchasepath.PurchasePathRequest
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ButtonLinkHandler {

    fun configure(context: Context) {
        try {
            // Uses prodConfig when the manager reports isBoxer and debugConfig otherwise. Errors
            // passed to the callback and any Throwable thrown here are both discarded, so a failed
            // setup does not stop the caller.
            Button.configure(context, if (FlipboardManager.instance.isBoxer) ButtonSettings.prodConfig else ButtonSettings.debugConfig) { error ->
                ignoreError(error)
            }
        } catch (ignore: Throwable) {
        }
    }

    private fun ignoreError(error: Throwable) {
        // configuration errors are ignored
    }

    /**
     * Returns true if any item of the given franchise opens with Button and requires a disclaimer.
     */
    @JvmStatic
    fun isFranchiseButtonOpenable(franchiseItem: FeedItem): Boolean
    {
        // A null items list counts as empty and yields false. Items lacking a sourceURL, a
        // parsable URL or a sourceDomain are skipped rather than failing the whole check.
        for (feedItem in franchiseItem.items ?: emptyList()) {
            val sourceURL = feedItem.sourceURL ?: continue
            val httpUrl = sourceURL.toHttpUrlOrNull() ?: continue
            val sourceDomain = feedItem.sourceDomain ?: continue
            // Only configs with requireDisclaimer can match here, and the domain tested is the
            // item's sourceDomain, not the URL host. The query map keys each parameter name to its
            // first value.
            if (ConfigManager.config.buttonDomainConfigs.any { buttonConfig ->
                    buttonConfig.requireDisclaimer && buttonConfig.shouldOpenWithButton(
                        domain = sourceDomain,
                        path = httpUrl.encodedPath,
                        query = httpUrl.queryParameterNames.associateWith { httpUrl.queryParameter(it) }
                    )
                }) {
                return true
            }
        }
        return false
    }

    fun canOpenItem(feedItem: FeedItem, sectionId: String): Boolean {
        // A missing sourceURL returns false. Passing isFirstClick = false makes alwaysAllowed
        // true, so disclaimer rules never block this check, and with no item the publisher and
        // magazine shortcuts are skipped.
        return canOpenWithButton(feedItem.sourceURL ?: return false, false, sectionId, null, ignoreDisclaimer = false, forceCheck = false, isSponsored = false, isAdOnly = false)
    }

    private fun hasButtonMagazine(item: FeedItem, navFrom: String?): Boolean {
        // Gathers up to four candidate section ids, with nulls dropped. A configured magazine
        // "abc" matches either "abc" or "auth/abc".
        return listOfNotNull(
            item.magazineSectionLink?.remoteid ?: item.primaryItem.magazineSectionLink?.remoteid,
            item.findAdditionalUsage()["franchise_source"] as? String ?: item.parentGroup?.detailSectionLink?.remoteid,
            item.detailSectionLink?.remoteid,
            navFrom
        ).any { sectionId ->
            ConfigManager.config.buttonMagazines.any { magazine ->
                magazine == sectionId || "auth/$magazine" == sectionId
            }
        }
    }

    /**
     * Checks if the given [url] from [navFrom] should be handled by the Button SDK.
     *
     * @param url the url to be checked
     * @param isFirstClick if `true`, treat the domain allow list as stricter
     */
    @JvmStatic
    fun canOpenWithButton(url: String, isFirstClick: Boolean, navFrom: String? = null, item: FeedItem? = null, ignoreDisclaimer: Boolean = false, forceCheck: Boolean = false, isSponsored: Boolean = false, isAdOnly: Boolean = false): Boolean {
        // Order matters: the global switch and URL parsing come first, then the ad-only rule, then
        // the shortcuts, and last the per-domain configs.
        if (!ButtonSettings.isEnabled()) return false
        val httpUrl = url.toHttpUrlOrNull() ?: return false
        val domain = httpUrl.host ?: return false
        // A second click (isFirstClick false) makes disclaimer requirements irrelevant in the
        // config check below.
        val alwaysAllowed = isFirstClick.not()
        // Arriving from cover stories makes every domain config act as if it required a
        // disclaimer.
        val continueOnCoverStory = navFrom == "auth/flipboard/coverstories"
        // Ad-only links are decided by ad-domain membership alone; a null list gives false.
        if (isAdOnly) return domain in ConfigManager.config.buttonAdDomains.orEmpty()
        // The publisher-domain shortcut applies only on non-first clicks, while a matching
        // magazine section opens with Button on any click.
        if ((alwaysAllowed && item?.sourceDomain in ConfigManager.config.buttonPublisherDomains) || (item != null && hasButtonMagazine(item, navFrom))) return true

        // Example: first click, requireDisclaimer true, no ignoreDisclaimer, not sponsored, no
        // forceCheck → requiresDisclaimer is true and alwaysAllowed false, so that config cannot
        // match.
        return ConfigManager.config.buttonDomainConfigs.any { buttonConfig ->
            val requiresDisclaimer = (buttonConfig.requireDisclaimer || continueOnCoverStory) && !ignoreDisclaimer
            (alwaysAllowed || !requiresDisclaimer || isSponsored || forceCheck) &&
                buttonConfig.shouldOpenWithButton(domain, httpUrl.encodedPath, httpUrl.queryParameterNames.associateWith { httpUrl.queryParameter(it) })
        }
    }

    @JvmStatic
    fun openWithButtonOrFallback(
        url: String?,
        context: Context,
        section: Section?,
        item: FeedItem?,
        navFrom: String,
        isFirstClick: Boolean,
        ignoreDisclaimer: Boolean,
        forceCheck: Boolean,
        isSponsored: Boolean,
        isAdOnly: Boolean,
        filter: UsageEvent.Filter?,
        fallback: () -> Unit
    ) {
        // The check receives section?.remoteId as its navFrom and isAdOnly = false, so the ad-only
        // rule never decides here. The real isAdOnly still reaches openUrlWithButton for tracking.
        if (url != null && canOpenWithButton(url, isFirstClick, section?.remoteId, item, ignoreDisclaimer, forceCheck, isSponsored, isAdOnly = false)) {
            openUrlWithButton(
                urlString = url,
                context = context,
                section = section,
                item = item,
                navFrom = navFrom,
                isFirstClick = isFirstClick,
                isAdOnly = isAdOnly,
                filter = filter,
                openWithFallback = fallback
            )
        } else {
            fallback()
        }
    }

    @JvmStatic
    fun openUrlWithButton(
        urlString: String,
        context: Context,
        section: Section?,
        item: FeedItem?,
        navFrom: String,
        isFirstClick: Boolean,
        isAdOnly: Boolean,
        filter: UsageEvent.Filter? = null,
        openWithFallback: () -> Unit,
    ) {
        // Taken before the fetch so time_spent in trackButtonOpen covers both fetching and
        // starting the path.
        val startTime = System.currentTimeMillis()
        var url = urlString
        // An unparsable URL goes straight to the fallback with no tracking.
        val httpUrl = url.toHttpUrlOrNull() ?: return openWithFallback()
        // Host of the item's own source URL; null when there is no item or its URL does not parse.
        val sourceDomain = item?.sourceURL?.let { it.toHttpUrlOrNull()?.host }
        val domain = httpUrl.host

        // Only the first config that has a pubRefParam and lists this host rewrites the URL.
        // pubRef comes from the mapping for the source domain, then the "*" entry, then the source
        // domain itself. Example: pubRefParam "ref" with mapping {"*": "x"} appends ref=x.
        for (buttonConfig in ConfigManager.config.buttonDomainConfigs) {
            val pubRefParam = buttonConfig.pubRefParam ?: continue
            if (buttonConfig.domains?.contains(domain) != true) continue
            val pubRef = buttonConfig.pubRefMapping?.get(sourceDomain)
                ?: buttonConfig.pubRefMapping?.get("*")
                ?: sourceDomain
            url = httpUrl.newBuilder().addQueryParameter(pubRefParam, pubRef).toString()
            break
        }

        // The request carries the rewritten URL, while the untouched urlString is what gets logged
        // and tracked.
        val purchasePathRequest = PurchasePathRequest(url)
        if (sourceDomain != null) purchasePathRequest.pubRef = sourceDomain

        Button.purchasePath()
            .fetch(purchasePathRequest) { path, error ->
                onPurchasePathFetched(context, openWithFallback, item, isFirstClick, section, navFrom, isAdOnly, filter, urlString, startTime, path, error)
            }
    }

    private fun onPurchasePathFetched(
        context: Context,
        openWithFallback: () -> Unit,
        item: FeedItem?,
        isFirstClick: Boolean,
        section: Section?,
        navFrom: String,
        isAdOnly: Boolean,
        filter: UsageEvent.Filter?,
        urlString: String,
        startTime: Long,
        path: PurchasePath?,
        error: Throwable?
    ) {
        // A returned path is started and its completion goes to trackButtonOpen; with no path the
        // fallback runs at once.
        if (path != null) {
            path.start(context) { error -> trackButtonOpen(item, isFirstClick, section, navFrom, isAdOnly, filter, openWithFallback, urlString, startTime, error) }
        } else {
            openWithFallback()
        }
        // The error is logged even when a path was also returned.
        if (error != null) {
            CrashLogger.logException(error, "url: $urlString. Purchase path: $path")
        }
    }

    private fun trackButtonOpen(
        item: FeedItem?,
        isFirstClick: Boolean,
        section: Section?,
        navFrom: String,
        isAdOnly: Boolean,
        filter: UsageEvent.Filter?,
        openWithFallback: () -> Unit,
        urlString: String,
        startTime: Long,
        error: Throwable?
    ) {
        // Success means path.start reported no error.
        val success = error == null
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, "button")
        event.set(UsageEvent.CommonEventData.url, urlString)
        event.set(UsageEvent.CommonEventData.method, if (isFirstClick) "first_click" else "second_click")
        event.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
        event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        // Nothing touches the event after submission, so it may be recycled.
        event.submit(true)
        // A second event ties the outcome to the original feed item.
        if (item != null) {
            val tappedFlipboardUrlEvent: UsageEvent = AdTracker.createItemUsageEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.enter, null, item, null)
            tappedFlipboardUrlEvent.set(UsageEvent.CommonEventData.type, "button_original_item")
            tappedFlipboardUrlEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            tappedFlipboardUrlEvent.submit(true)
        }
        if (success) {
            // Item tap tracking and the view-history entry happen only for successful first clicks
            // that have an item.
            if (isFirstClick && item != null) {
                AdTracker.trackButtonItem(item, section, navFrom, "button", null, isAdOnly = isAdOnly, filter = filter)
                ViewHistoryHelper.createAndInsertViewHistoryItem(item)
                AdTracker.trackItemTap(item, section, false, 1, 1, 0, navFrom, "button", isAdOnly = isAdOnly, filter = filter)
            }
        } else {
            // When starting the path fails, the fallback runs after the events are submitted, so
            // the user still reaches the content.
            openWithFallback()
        }
    }

    @JvmStatic
    fun openUrl(urlString: String, context: Context, section: Section?, item: FeedItem?, navFrom: String, isFirstClick: Boolean, isAdOnly: Boolean, openWithFallback: () -> Unit) {
        openUrlWithButton(urlString, context, section, item, navFrom, isFirstClick, isAdOnly, openWithFallback = openWithFallback)
    }
}
