/*
 * Gathers the app's ad plumbing in one singleton: video playback tracking, ad request parameters,
 * brand safety, prep and insertion settings, the limit-ad-tracking flag, and the report-ad flow.
 * Playback methods turn progress into quartile indexes, log metrics through AdManager3, fire
 * tracking URLs and notify a PlaybackListener, using a caller-owned BooleanArray so each quartile
 * fires once. buildAdRequestParams assembles a key-value map from the ad unit, config, locale and
 * targeting keys, which joinQueryParams can flatten into a query string. Reporting runs from an
 * action sheet to a confirmation dialog, then a flagAd request, and, when the server returns a
 * presigned URL, an upload of the ad JSON plus an optional screenshot.
 */
package ads

import actions.ActionSheet
import actions.CrashLogger
import actions.NativeAdHelper
import actions.setTitleFromRes
import experiments.Experiments
import app.ads.ErrorHandlerSetup
import app.ads.PlaybackListener
import app.common.ViewUtils
import app.common.getThemeValue
import app.common.observeOnIo
import app.common.subscribeOnIo
import app.common.toJsonBody
import app.resources.R.attr as ColorRes
import app.resources.R.string as StringRes
import app.settings.AdsDebugSettingsFragment
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.View
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.app.ConsentManager
import flipboard.app.flipping.ScreenCapturer
import flipboard.gui.board.TopicReportReason
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.model.flapresponse.AdReportResponse
import flipboard.service.AdManager2
import flipboard.service.AdManager3
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.service.getConfigSetting
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BitmapUtil
import flipboard.util.FlipLog
import flipboard.util.FtvHelper
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Optional
import io.reactivex.rxjava3.core.Observable
import retrofit2.Response as UploadResponse
import flipboard.json.JsonUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import observers.ObserverAdapter

object AdHelper {

    private val LOG = FlipLog.create(AdHelper::class.java.simpleName)

    /**
     * Cached result of the Play Services lookup; stays empty until one lookup succeeds, after
     * which fetchLimitAdTracking returns it without calling Play Services again.
     */
    private var limitAdTrackingEnabled: Optional<Boolean> = Optional.empty()
    /**
     * Counts failed lookups; once it reaches 3, fetchLimitAdTracking stops trying and reports
     * false.
     */
    private var failedLookups = 0

    /**
     * Report configuration
     */
    fun isAdReportButtonEnabled() =
        !ConfigManager.config.disableAdReportButton

    /**
     * Ad Tracking
     */
    private fun fireTracking(urls: List<String>?) {
        // A null list fires nothing; a present list is handed whole to AdManager3.
        urls?.let {
            AdManager3.fireTrackingUrls(it)
        }
    }

    @JvmStatic
    @Synchronized
    fun trackPlaybackPercent(item: FeedItem? = null, position: Int, metric: AdMetricValues?, playback: PlaybackListener? = null, visibility: Float = 0F, context: Context? = null, tracking: List<Tracking>?,
                             metricFired: BooleanArray, switchToInlineMode: Boolean, playInline: Boolean, shouldLogEvent: Boolean = false) {
        // Out-of-range progress is logged as non-fatal and ignored rather than indexing outside
        // metricFired.
        if (position < 0 || position > 100) {
            CrashLogger.logNonFatal(IllegalStateException("Position percentage is wrong $position"))
            return
        }
        // quartiles from the current one back to the start that have not fired yet
        val quartiles = position / 25 downTo 0
        // takeWhile builds its list before forEach runs, stopping at the first quartile already
        // fired. Example: position 60 gives 2 downTo 0; with metricFired = [true, false, false,
        // ...] the list is [2, 1], so the midpoint fires before the first quartile and the start
        // is skipped. Quartiles passed over by a jump in progress are caught up this way.
        quartiles.takeWhile {
            !metricFired[it]
        }.forEach { index ->
            if (metric == null) {
                return@forEach
            }
            metricFired[index] = true
            AdManager3.logAdMetricNow(metric.getImpressionForPosition(index), null, false, switchToInlineMode, playInline)

            // The quartile is already marked fired at this point, so with a null tracking list its
            // URLs, listener callbacks and analytics events are never sent for it.
            if (tracking == null) {
                return@forEach
            }
            when (index) {
                0 -> {
                    // Only the first Tracking entry with a non-null start list is used; the same
                    // first-match rule applies to each quartile below.
                    fireTracking(tracking.find { it.start != null }?.start)
                    // Without a context the listener receives 0 as the percentage.
                    val percentage = context?.run { ErrorHandlerSetup.getPercentage(this) } ?: 0F
                    // Listener callbacks go through runOnMainFunction, while URL firing and metric
                    // logging stay on the calling thread.
                    FlipboardManager.instance.runOnMainFunction { playback?.onStart(visibility, percentage) }

                    item?.flintAd?.let {
                        // Impression URLs from the Flint ad come first, then the VAST Impression
                        // URLs, and both are logged together as one impression.
                        val impressionTrackers = ArrayList<String>()
                        it.impression_tracking_urls?.let { urls -> impressionTrackers.addAll(urls) }
                        item.getVAST()?.Ad?.Impression?.let { urls -> impressionTrackers.addAll(urls) }
                        AdManager3.logImpression(it.impressionValue, AdManager3.AdEvent2.IMPRESSION, impressionTrackers, playInline, it, null)
                        FlipboardManager.instance.runOnMainFunction { playback?.onImpression() }
                    }
                    // Persistent-video-ad events are logged only when the caller asks for them,
                    // here at start and again at completion under index 4.
                    if (shouldLogEvent) {
                        FlipboardManager.instance.analytics.logEvent("see_persistent_video_ad", null)
                    }
                    FlipboardManager.instance.analytics.logEvent("playback_percent_0", null)
                }
                1 -> {
                    fireTracking(tracking.find { it.firstQuartile != null }?.firstQuartile)
                    FlipboardManager.instance.runOnMainFunction { playback?.onFirstQuartile() }
                    FlipboardManager.instance.analytics.logEvent("playback_percent_25", null)
                }
                2 -> {
                    fireTracking(tracking.find { it.midpoint != null }?.midpoint)
                    FlipboardManager.instance.runOnMainFunction { playback?.onMidpoint() }
                    FlipboardManager.instance.analytics.logEvent("playback_percent_50", null)
                }
                3 -> {
                    fireTracking(tracking.find { it.thirdQuartile != null }?.thirdQuartile)
                    FlipboardManager.instance.runOnMainFunction { playback?.onThirdQuartile() }
                    FlipboardManager.instance.analytics.logEvent("playback_percent_75", null)
                }
                4 -> {
                    fireTracking(tracking.find { it.complete != null }?.complete)
                    FlipboardManager.instance.runOnMainFunction { playback?.onComplete() }
                    FlipboardManager.instance.analytics.logEvent("playback_percent_100", null)
                    if (shouldLogEvent) {
                        FlipboardManager.instance.analytics.logEvent("persistent_video_ad_completed", null)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun trackPlaybackPercentSimple(item: FeedItem?, position: Int, metric: AdMetricValues?, playback: PlaybackListener?, visibility: Float, context: Context?, tracking: List<Tracking>?, metricFired: BooleanArray, switchToInlineMode: Boolean, playInline: Boolean) {
        // Passes every argument through and leaves shouldLogEvent at its default of false.
        trackPlaybackPercent(item, position, metric, playback, visibility, context, tracking, metricFired, switchToInlineMode = switchToInlineMode, playInline = playInline)
    }

    @JvmStatic
    @Synchronized
    fun trackPause(metric: AdMetricValues?, ad: Ad?, tracking: List<Tracking>?, autoPlayVideo: Boolean) {
        // The pause metric is passed even when null; URLs come from the first tracking entry that
        // has a pause list.
        AdManager3.logAdMetricDefault(metric?.pause, ad, true, autoPlayVideo)
        val pause = tracking?.find { it.pause != null }?.pause
        fireTracking(pause)
    }

    @Synchronized
    fun trackFullscreen(metric: AdMetricValues?, ad: Ad?, playback: PlaybackListener? = null, tracking: List<Tracking>? = null, autoPlayVideo: Boolean) {
        // Unlike the playback callbacks, onFullscreen runs directly on the calling thread.
        AdManager3.logAdMetricDefault(metric?.tap_to_expand, ad, true, autoPlayVideo)
        playback?.onFullscreen()
        val fullscreen = tracking?.find { it.fullscreen != null }?.fullscreen
        fireTracking(fullscreen)
    }

    @JvmStatic
    @Synchronized
    fun trackRewind(metric: AdMetricValues?, ad: Ad?, autoPlayVideo: Boolean) {
        AdManager3.logAdMetricDefault(metric?.rewind, ad, true, autoPlayVideo)
    }

    /**
     * Ad information helpers
     */
    fun isAdVersionAtLeast(version: String?, adsDebug: Boolean): Boolean {
        // A null version yields false. Otherwise both strings go through parseVersion and the ad's
        // minimum must be at most the fixed app version, 3.3.8 in debug mode and 4.2.90 otherwise;
        // the inner return exits the function directly.
        return version?.let {
            val minAdVersion = FlipboardManager.instance.parseVersion(version)
            val appVersion = FlipboardManager.instance.parseVersion(if (adsDebug) "3.3.8" else "4.2.90")
            return minAdVersion <= appVersion
        } ?: false
    }

    /**
     * Build Ad Request
     */
    @JvmStatic
    fun buildAdRequestParams(ngl: Boolean, adsDebug: Boolean, position: Int, autoPlayVideo: Boolean, unit: AdUnit?, targetingKeys: BrandSafetyTargetingKeys?): Map<String, Any> {
        // Starts from a copy of the unit's own key-values, so the keys set below overwrite any of
        // the same name and the AdUnit map itself is not modified.
        val kvs: MutableMap<String, Any> = unit?.kvs?.toMutableMap() ?: mutableMapOf()

        kvs["ngl"] = if (ngl) "1" else "0"
        kvs["ad_position"] = position

        // Autoplay is advertised only when VAST is allowed, the user is signed out and the caller
        // allows autoplay; any false gives "0".
        kvs["autoplay_video_ok"] = if (AdManager2.isVastAllowed() && FtvHelper.isSignedOut() && autoPlayVideo) "1" else "0"

        if (isBrandSafetyEnabled(adsDebug)) {
            kvs["brand_safety"] = "1"
        }

        // Each targeting list is added only when non-empty, so empty lists leave their keys absent
        // instead of sending blank values.
        targetingKeys?.let {
            if (it.tags.isNotEmpty()) {
                kvs["brand_safety_tags"] = it.tags
            }
            if (it.keywords.isNotEmpty()) {
                kvs["keywords"] = it.keywords
            }
            if (it.adjacentTopics.isNotEmpty()) {
                kvs["adjacent_topics"] = it.adjacentTopics
            }
            if (it.contentUrls.isNotEmpty()) {
                kvs["content_urls"] = it.contentUrls
            }
        }

        kvs["connection"] = FlipboardManager.instance.networkMonitor.connectionType

        // add experiments
        kvs["experiments"] = Experiments.activeExperiments()

        if (ViewUtils.isAppBundle(FlipboardManager.instance.appContext)) {
            kvs["bundle_status"] = "1"
        }

        // add install promotion; the first value is the build flavor
        val tag = if ("play-store" == "galaxy-store") {
            "galaxystore"
        } else {
            GlobalPrefs.getGlobalNoBackupSharedPrefs().getString("install_promotion_id", null)
        }
        // A null tag, as when the preference was never written, leaves out the promotion key.
        tag?.let {
            kvs["promotion"] = tag
        }

        // add usprivacy
        ConsentManager.usPrivacyString?.let {
            kvs["us_privacy"] = it
        }

        targetingKeys?.firstContentUrl?.let {
            kvs["turl"] = it
        }

        // The cleanliness flag is sent as "1" or "0" only when the targeting keys carry a value;
        // null leaves the key out.
        targetingKeys?.isFirstUrlClean?.let {
            kvs["isFirstAdjacentItemClean"] = if (it) {
                "1"
            } else {
                "0"
            }
        }

        // Values are mixed: strings, the Int position, lists, and whatever the connection and
        // experiments calls return; joinQueryParams turns collections into comma lists.
        return kvs
    }

    /**
     * Brand Safety
     */
    @JvmStatic
    fun isBrandSafetyEnabled(adsDebug: Boolean = false): Boolean {
        // Both language and country must match Locale.US, so en_GB or es_US fail.
        val isUsEnglish = Locale.getDefault().language == Locale.US.language && Locale.getDefault().country == Locale.US.country
        // Needs phone mode, non-debug, a US English locale and the config minimum version met;
        // since adsDebug must already be false here, the version check always uses the non-debug
        // app version.
        return !FlipboardManager.instance.isTabletMode && !adsDebug && isUsEnglish && AdHelper.isAdVersionAtLeast(getConfigSetting().adBrandSafetyMinAppVersion, adsDebug)
    }

    fun getAdPrepNgl(): Int {
        // The override is stored as a string with "-1" meaning unset; any value of 0 or more
        // replaces the config, so "2" gives 2 while "-1" falls back to adPrepNGL. The other
        // getters below follow the same pattern.
        val adsPrepOverride = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_ad_prep_override_ngl", "-1")?.toInt() ?: -1
        return if (adsPrepOverride > -1) {
            adsPrepOverride
        } else ConfigManager.config.adPrepNGL
    }

    /**
     * Preference helpers
     */
    @JvmStatic
    fun getAdInsertionRangeFlipping(): Int {
        val adsPrepOverride = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_ad_insertion_range_override_flipping", "-1")?.toInt() ?: -1
        // Unlike the prep getters, the config fallback is raised to at least 1, so a config range
        // of 0 yields 1; an override of 0 is still returned as 0.
        return if (adsPrepOverride > -1) {
            adsPrepOverride
        } else ConfigManager.config.adInsertionRange.coerceAtLeast(1)
    }

    @JvmStatic
    fun getAdInsertionRangeNgl(): Int {
        val adsPrepOverride = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_ad_insertion_range_override_ngl", "-1")?.toInt() ?: -1
        // Same override rule, falling back to the NGL config range, also raised to at least 1.
        return if (adsPrepOverride > -1) {
            adsPrepOverride
        } else ConfigManager.config.adInsertionRangeNGL.coerceAtLeast(1)
    }

    @JvmStatic
    fun getAdPrepFlipping(): Int {
        val adsPrepOverride = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_ad_prep_override_flipping", "-1")?.toInt() ?: -1
        return if (adsPrepOverride > -1) {
            adsPrepOverride
        } else ConfigManager.config.adPrep
    }

    /**
     * Advertising ID
     */
    fun observeLimitAdTracking(context: Context): Observable<Boolean> =
        Observable
            .just(limitAdTrackingEnabled)
            .map { fetchLimitAdTracking(context, it) }

    /**
     * Returns the cached value when present, and false without any lookup once three lookups have
     * failed. Otherwise it calls AdvertisingIdClient, which blocks, so subscribers of
     * observeLimitAdTracking should run it off the main thread. The previous value is the snapshot
     * taken when observeLimitAdTracking was called, not when it is subscribed.
     */
    private fun fetchLimitAdTracking(context: Context, previous: Optional<Boolean>): Boolean {
        if (previous.isPresent || failedLookups >= 3) {
            return previous.orElse(false)
        }
        return try {
            limitAdTrackingEnabled = Optional.of(AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled)
            limitAdTrackingEnabled.get()
        } catch (ex: Exception) {
            // A failure clears the cache and returns false; later calls try again until the
            // counter reaches three.
            failedLookups++
            val log = FlipLog.getDefault()
            if (log.isEnabled()) {
                Log.d(if (log == FlipLog.MAIN) FlipLog.getTag() else FlipLog.getTag() + ": " + log.getName(), "Play Services not available")
            }
            limitAdTrackingEnabled = Optional.empty()
            false
        }
    }

    /**
     * Report to Flipboard
     */
    fun showReportMenu(activity: FlipboardActivity, section: Section?, ad: FeedItem, contentView: View) {
        // The exit event is built first and submitted by the sheet's dismiss listener, so it
        // records the reason chosen, if any, before the sheet closed.
        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
        exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
        ad.adHolder?.ad?.queryId?.let {
            exitEvent.set(UsageEvent.CommonEventData.item_id, it)
        }

        // Captured by the dialog and dismiss lambdas; it becomes true only when a report is
        // confirmed.
        var typeSelected = false
        val sheet = ActionSheet.create(activity)
        // Each reason opens a confirmation dialog; cancelling closes the sheet without a report,
        // so the exit event records success 0.
        val report = { reportingType: TopicReportReason ->
            MaterialAlertDialogBuilder(activity)
                .setTitleFromRes(
                    StringRes.report_ad_confirm_title
                )
                .setNegativeButton(StringRes.cancel_button) { _, _ ->
                    sheet.dismiss()
                }
                .setPositiveButton(StringRes.report_button) { _, _ ->
                    reportAd(activity, section, ad, reportingType, contentView)
                    // The method and typeSelected must be set before sheet.dismiss, because
                    // dismissing triggers submitExitEvent, which reads them.
                    exitEvent.set(UsageEvent.CommonEventData.method, reportingType.name)
                    typeSelected = true
                    sheet.dismiss()
                }
                .show()
        }

        sheet.addHeaderRes(StringRes.report_ad_title)
        // dismissOnClick is false so the sheet stays open behind the confirmation dialog and
        // closes only through one of its buttons.
        sheet.addActionFromResources(StringRes.report_ad_deceptive, dismissOnClick = false) { report(TopicReportReason.deceptive) }
        sheet.addActionFromResources(StringRes.report_ad_broken, dismissOnClick = false) { report(TopicReportReason.broken) }
        sheet.addActionFromResources(StringRes.report_ad_irrelevant, dismissOnClick = false) { report(TopicReportReason.irrelevant) }
        sheet.addActionFromResources(StringRes.report_ad_inappropriate, dismissOnClick = false) { report(TopicReportReason.inappropriate) }
        sheet.addActionFromResources(StringRes.report_ad_fake, dismissOnClick = false) { report(TopicReportReason.fake) }

        sheet.setDismissListener { submitExitEvent(exitEvent, typeSelected, it) }
        sheet.show()

        // Submitted after the sheet is shown, carrying the same query id as the exit event.
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
        ad.adHolder?.ad?.queryId?.let {
            enterEvent.set(UsageEvent.CommonEventData.item_id, it)
        }
        enterEvent.submit()
    }

    private fun submitExitEvent(usageEvent: UsageEvent, typeSelected: Boolean, dialog: DialogInterface) {
        // Success is 1 for a confirmed report and 0 for any other dismissal.
        val success = if (typeSelected) 1 else 0
        usageEvent.set(UsageEvent.CommonEventData.success, success)
        usageEvent.submit()
    }

    private fun reportAd(activity: FlipboardActivity, section: Section?, ad: FeedItem, type: TopicReportReason, contentView: View) {
        // Content fields come from the item the ad refers to, falling back to the ad itself, while
        // advertiser, click and impression values and Flint ids come from the ad.
        val refersTo: FeedItem = ad.refersTo ?: ad
        // The DFP unit found in the section's ad hints, or null without a section, hints or match.
        val slotId = section?.meta?.adHints?.let(NativeAdHelper::findDfpAdUnit)?.unit_id
        val body = AdReportingBody(
            title = refersTo.strippedTitle,
            description = refersTo.strippedExcerptText ?: refersTo.subtitle ?: refersTo.caption,
            advertiser_name = ad.dfpUnifiedNativeAd?.advertiser ?: ad.advertiserName,
            mediation_adapter_class_name = ad.adHolder?.ad?.mediationAdapterClassName ?: ad.dfpUnifiedNativeAd?.responseInfo?.mediationAdapterClassName,
            image_url = refersTo.image?.image ?: refersTo.availableImage?.image,
            click_value = ad.clickValue,
            impression_value = ad.impressionValue,
            flint_ad_id = ad.flintAd?.flint_ad_id,
            order_id = ad.flintAd?.orderId,
            slot_id = slotId
        )

        // query id
        val queryId = ad.adHolder?.ad?.queryId?.toString()
        val sectionId = section?.remoteId

        // Attachments are requested when the config flag is exactly false, or always in internal
        // builds.
        val shouldUpload = ConfigManager.config.disableAdReportAttachmentUpload == false || FlipboardManager.instance.isInternalPackage

        // make request
        if (queryId != null && sectionId != null) {
            // The flag request runs on IO; on success onAdReported may start the attachment
            // upload, and errors only go to the crash log.
            val observable = FlipboardManager.instance.flapClient.api.flagAd(queryId, sectionId, type.name, shouldUpload, body.getWrapper())
            observable
                .observeOnIo()
                .subscribeOnIo()
                .doOnNext { onAdReported(body, shouldUpload, contentView, ad, type, it) }
                .doOnError { onAdReportError(it) }
                .subscribe(ObserverAdapter())
        } else {
            // Without both a query id and a section id no request is made; either way the thanks
            // toast below is shown without waiting for any response.
            CrashLogger.logNonFatal(RuntimeException("No queryId To report ad with"))
        }

        // show
        BitmapUtil.showToast(contentView, activity, StringRes.report_ad_thanks, null)
    }

    private fun onAdReported(
        reportingBody: AdReportingBody,
        shouldUpload: Boolean,
        contentView: View,
        ad: FeedItem,
        adReportingType: TopicReportReason,
        response: AdReportResponse,
    ) {
        LOG.info("Successfully reported ad %s", reportingBody.toString())
        // An upload happens only when the server returned a presigned URL and attachments were
        // requested.
        response.presignedUrl?.let {
            if (shouldUpload) {
                uploadAdReport(it, contentView, ad, reportingBody, adReportingType)
            }
        }
    }

    private fun onAdReportError(e1: Throwable) {
        CrashLogger.logException(e1, "Error reporting ad")
    }

    private fun uploadAdReport(presignedUrl: String, view: View, ad: FeedItem, reportBody: AdReportingBody, type: TopicReportReason) {
        val context = view.context

        // generate screenshot
        val capture = if (type == TopicReportReason.irrelevant) {
            // Irrelevant reports skip the screenshot and upload only the JSON parts.
            null
        } else {
            ScreenCapturer.create(context, getThemeValue(context, ColorRes.colorBanner)).capture(view)
        }

        var adInfoScreenshot: RequestBody? = null

        capture?.let {
            val directory = context.cacheDir
            val sb = StringBuilder(directory.absolutePath)
            // Adds a separator only when the cache path lacks a trailing slash.
            if (sb[sb.length - 1] != '/') {
                sb.append("/")
            }
            sb.append("report_ad_screenshot.jpg")

            val screenshotFile = File(sb.toString())
            // The fixed file name means each report replaces the previous screenshot; deleting
            // first clears any old content.
            screenshotFile.delete()

            try {
                screenshotFile.createNewFile()
                BitmapUtil.saveBitmap(capture.getBitmap(), screenshotFile)
                ScreenCapturer.recycle(capture)

                adInfoScreenshot = screenshotFile.asRequestBody("image/jpeg".toMediaType())
            } catch (e1: IOException) {
                CrashLogger.logException(e1, "Failed to upload ad info to S3")
            }
        }

        // upload info to S3 with screenshot
        val adInfoJson = JsonUtils.toJson(ad)?.toJsonBody()
        // Either JSON part is null when serialization yields null, and is then passed on as null.
        val adInfoExtra = JsonUtils.toJson(reportBody)?.toJsonBody()

        // Sends the presigned URL, the cookie set and up to three optional parts; the result is
        // observed on IO like the flag request.
        val adInfoRequest = FlipboardManager.instance.flapClient.api.uploadAdPackage(
            presignedUrl,
            FtvHelper.cookieSet,
            adInfoScreenshot,
            adInfoJson,
            adInfoExtra
        )
        adInfoRequest
            .observeOnIo()
            .subscribeOnIo()
            .doOnNext { onAdInfoUploaded(presignedUrl, it) }
            .doOnError { onAdInfoUploadError(it) }
            .subscribe(ObserverAdapter())
    }

    private fun onAdInfoUploaded(s3Url: String, response: UploadResponse<*>) {
        LOG.info("Successfully uploaded ad info")

        // Internal builds keep the uploaded URL in the ads debug store for inspection.
        if (FlipboardManager.instance.isInternalPackage) {
            // debug
            AdsDebugSettingsFragment.STORE.update(s3Url)
        }
    }

    private fun onAdInfoUploadError(e1: Throwable) {
        CrashLogger.logException(e1, "Error reporting ad")

        if (FlipboardManager.instance.isInternalPackage) {
            // debug
            AdsDebugSettingsFragment.STORE.update("There was an error uploading the ad payload")
        }
    }

    /**
     * As a member extension it is callable only with AdHelper in scope as a receiver. Entries join
     * with "&" and collection values become comma lists, so ngl="1" and keywords=[a, b] give
     * ngl=1&keywords=a,b; other values use their string form.
     */
    fun Map<String, Any>.joinQueryParams(): String {
        return entries.joinToString(separator = "&") { (key, value) ->
            if (value is Collection<*>) {
                "$key=${value.joinToString(",")}"
            } else {
                "$key=$value"
            }
        }
    }
}
