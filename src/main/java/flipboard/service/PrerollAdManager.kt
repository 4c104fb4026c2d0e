/*
 * Decides whether a pre-roll video ad should be fetched for a feed item and, when it should,
 * requests a Flint ad and turns it into an IMA ad tag URI. requestPrerollAd runs the pacing checks
 * and returns an Observable that emits a PrerollInfo and then completes, with a reason code and,
 * on success, an ad tag URI. The singleton shares state across these calls. onAdEvent records when
 * an ad starts and marks the session as having played one. Foregrounding clears that mark, but
 * only after observeAppState has been called, and onVideoChanged clears it if the video changes
 * during an ad. inFlightRequest blocks overlapping fetches until the current one ends.
 */
package flipboard.service

import com.google.ads.interactivemedia.v3.api.AdEvent
import actions.CrashLogger
import actions.ImaVideoHelper
import actions.NativeAdHelper
import app.common.LoadingIndicatorTracker
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import ads.AdHelper
import ads.BrandSafetyTargetingKeys
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.toolbox.usage.UsageEvent.PrerollReason
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.internal.operators.observable.ObservableCreate
import kotlin.random.Random
import java.util.concurrent.TimeUnit
import observers.ObserverAdapter

/**
 * Handles loading of pre-roll video ad content. The implementation mixes config-driven pacing logic and Flint ad
 * requests.
 */
object PrerollAdManager {
    private val log = FlipLog.createWithDefaults("preroll_video_ad_manager")

    /**
     * Wall-clock time of the last STARTED ad event. It stays 0 until the first ad, which makes the
     * elapsed time very large, but adPlayedThisSession already lets that first request through.
     */
    private var lastAdStartMillis: Long = 0
    /**
     * While false, the next request that passes the version and duration checks fetches an ad with
     * no frequency cap or random roll.
     */
    private var adPlayedThisSession = false
    /**
     * Non-null from the start of a Flint fetch until its stream terminates. While it is set, every
     * other request is answered with pre_roll_fetch_in_progress.
     */
    private var inFlightRequest: Disposable? = null
    /**
     * Takes the started flag of the latest ad event, whatever the event type.
     */
    private var adInProgress: Boolean = false

    private var subscribed = false
    /**
     * Only ShowEvent resets the session flag, and other loading events are ignored.
     */
    private fun onAppStateChanged(event: LoadingIndicatorTracker.LoadingEvent) {
        if (event is LoadingIndicatorTracker.LoadingEvent.ShowEvent) {
            log.d("app foregrounded")
            adPlayedThisSession = false
        }
    }

    /**
     * Returns null when brand safety is off for the current mode. Otherwise the URL is the H.264
     * URL if present, else videoUrl. isFirstUrlClean is null for an empty tag list. With tags
     * ["b:clean","x"] it is true, and with ["x"] it is false.
     */
    fun buildAdRequest(feedItem: FeedItem): BrandSafetyTargetingKeys? {
        if (AdHelper.isBrandSafetyEnabled(FlipboardManager.instance.isBoxer)) {
            val h264URL = feedItem.h264URL
            val videoUrl = h264URL ?: feedItem.videoUrl
            val brandSafetyTags = feedItem.brandSafetyTags
            val kws = feedItem.brandSafetyKeywords.toSet()
            val adjTopics = feedItem.brandSafetyAdjacentTopics.toSet()
            // Holds zero or one URL, depending on whether a video URL exists.
            val contentUrlHash = setOfNotNull(videoUrl)
            return BrandSafetyTargetingKeys(
                    tags = brandSafetyTags.toSet(),
                    keywords = kws,
                    adjacentTopics = adjTopics,
                    contentUrls = contentUrlHash,
                    firstContentUrl = videoUrl,
                    isFirstUrlClean = brandSafetyTags.takeIf { it.isNotEmpty() }?.contains("b:clean")
            )
        } else {
            return null
        }
    }

    /**
     * On success it emits the caller's PrerollInfo with the URI filled in. If no URI can be built,
     * it emits a new failed_to_create_tag info, which drops the original pacing reason. It
     * completes in both cases.
     */
    private fun onFlintAdLoaded(section: Section, feedItem: FeedItem, brandSafetyKeys: BrandSafetyTargetingKeys?, prerollInfo: PrerollInfo, emitter: ObservableEmitter<PrerollInfo>, ad: Ad) {
        log.d("[tryToLoadAd] received a flint ad -- type: ${ad.ad_type}, subtype: ${ad.sub_type}")
        val adTagUri = ImaVideoHelper.buildPrerollUri(section, feedItem, ad, brandSafetyKeys)
        if (adTagUri != null) {
            log.d("[tryToLoadAd] IMA ad tag URI created successfully: $adTagUri")
            prerollInfo.adTagUri = adTagUri
            emitter.onNext(prerollInfo)
        } else {
            log.d("[tryToLoadAd] failed to create IMA ad tag URI")
            emitter.onNext(PrerollInfo(PrerollReason.failed_to_create_tag))
        }
        emitter.onComplete()
    }

    private fun onFlintAdFailed(section: Section, feedItem: FeedItem, brandSafetyKeys: BrandSafetyTargetingKeys?, prerollInfo: PrerollInfo, emitter: ObservableEmitter<PrerollInfo>, e: Throwable) {
        // falls back to an ad tag built without a Flint ad
        log.d("[tryToLoadAd] flint ad query failed, fall back to fetch from GAM", e)
        // Passing a null ad builds the tag from section, item and brand safety keys alone.
        // Emission and completion mirror onFlintAdLoaded.
        val adTagUri = ImaVideoHelper.buildPrerollUri(section, feedItem, null, brandSafetyKeys)
        if (adTagUri != null) {
            log.d("[tryToLoadAd] fallback IMA ad tag URI created successfully: $adTagUri")
            prerollInfo.adTagUri = adTagUri
            emitter.onNext(prerollInfo)
        } else {
            log.d("[tryToLoadAd] failed to create fallback IMA ad tag URI")
            emitter.onNext(PrerollInfo(PrerollReason.failed_to_create_tag))
        }
        emitter.onComplete()
        // The exception is reported only after the subscriber has received its result and
        // completion.
        CrashLogger.logException(e, "preroll_video_ad_manager: Flint request failed")
    }

    private fun clearInFlightRequest() {
        inFlightRequest = null
    }

    /**
     * Attempts to fetch pre-roll ad video content. Empty [PrerollInfo.adTagUri] indicates that an ad does not need to
     * be pre-loaded.
     */
    fun requestPrerollAd(section: Section, feedItem: FeedItem): Observable<PrerollInfo> {
        // Measured when requestPrerollAd is called, not when the result is subscribed. For
        // example, an ad started 45 s ago gives 45.
        val elapsedSinceLastAdSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastAdStartMillis)
        // The checks run in this order, and the first match wins. An in-flight fetch, an old app
        // version and short content all override the first-video guarantee. The first-video path
        // in turn bypasses the frequency cap and the roll.
        val (fetchAd, prerollInfo) =
                if (inFlightRequest != null) {
                    log.d("[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress")
                    false to PrerollInfo(PrerollReason.pre_roll_fetch_in_progress)
                } else if (!AdHelper.isAdVersionAtLeast(ConfigManager.getConfig().prerollVideoMinAppVersion, false)) {
                    log.d("[tryToLoadAd] pre-roll video ads not enabled for current app version: 4.2.90 (requires ${ConfigManager.getConfig().prerollVideoMinAppVersion})")
                    false to PrerollInfo(PrerollReason.incompatible_app_version)
                } else if (feedItem.duration > 0 && feedItem.duration < ConfigManager.getConfig().prerollVideoAdMinContentDuration) {
                    log.d("[tryToLoadAd] skip since video duration is under given threshold of ${ConfigManager.getConfig().prerollVideoAdMinContentDuration}")
                    false to PrerollInfo(PrerollReason.duration_threshold)
                } else if (!adPlayedThisSession) {
                    log.d("[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app")
                    true to PrerollInfo(PrerollReason.first_video)
                } else if (elapsedSinceLastAdSeconds < ConfigManager.getConfig().prerollVideoAdPacingMinSecondsBetweenAds) {
                    log.d("[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: $elapsedSinceLastAdSeconds (requires >= ${ConfigManager.getConfig().prerollVideoAdPacingMinSecondsBetweenAds})")
                    false to PrerollInfo(PrerollReason.frequency_cap)
                } else {
                    // Rolls 1 to 100 inclusive. With the percentage at 25, rolls 1–25 fetch, about
                    // a 25% chance. A setting of 0 never fetches, and 100 always does.
                    val rand = (1..100).random(Random)
                    if (rand <= ConfigManager.getConfig().prerollVideoAdPacingPercentToCallAd) {
                        log.d("[tryToLoadAd] fetching pre-roll video ad, rolled a $rand (requires <= ${ConfigManager.getConfig().prerollVideoAdPacingPercentToCallAd} to load ad)")
                        true to PrerollInfo(PrerollReason.show_ad)
                    } else {
                        log.d("[tryToLoadAd] lucky! no ad! rolled a $rand (requires <= ${ConfigManager.getConfig().prerollVideoAdPacingPercentToCallAd} to load ad)")
                        false to PrerollInfo(PrerollReason.dont_show_ad)
                    }
                }

        // The pacing decision is already fixed here, but the Flint fetch starts only when the
        // returned Observable is subscribed. Each subscription runs its own fetch.
        return ObservableCreate<PrerollInfo> { emitter ->
            if (!fetchAd) {
                emitter.onNext(prerollInfo)
                emitter.onComplete()
                return@ObservableCreate
            }
            val brandSafetyKeys = buildAdRequest(feedItem)
            // Storing the Disposable is what makes later requestPrerollAd calls see a fetch in
            // progress.
            inFlightRequest = AdManager.fetchSectionAd(
                            sectionId = section.getRemoteId(),
                            salt = null,
                            slotIds = null,
                            slotCount = 0,
                            openTarget = null,
                            metricTieBreaker = null,
                            trackingLength = null,
                            cardsCount = null,
                            userId = null,
                            countryCode = null,
                            legacyFilterIds = null,
                            useBriefingAuth = FlipboardManager.instance.isBoxer,
                            refreshCache = true,
                            layoutSpec = AdHelper.buildAdRequestParams(section.shouldRefresh(), FlipboardManager.instance.isBoxer, 0, true, section.getMeta().adHints?.let(NativeAdHelper::findDfpAdUnit), brandSafetyKeys),
                            flintVideoType = "preroll")
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext { response: FlintObject ->
                        if (response.ads.isNullOrEmpty()) {
                            // An empty response is thrown into the error path, so doOnError builds
                            // the fallback tag instead of emitting nothing.
                            throw IllegalStateException("No ads in result object")
                        }
                    }
                    .map { response: FlintObject -> response.ads[0] }
                    .doOnNext { ad -> onFlintAdLoaded(section, feedItem, brandSafetyKeys, prerollInfo, emitter, ad) }
                    .doOnError { e -> onFlintAdFailed(section, feedItem, brandSafetyKeys, prerollInfo, emitter, e) }
                    .doFinally { clearInFlightRequest() }
                    .subscribeWith(ObserverAdapter())
        }
    }

    /**
     * STARTED stamps the pacing clock and marks the session, which from then on subjects later
     * requests to the frequency cap and the percentage roll. AD_PROGRESS events update
     * adInProgress but aren't logged.
     */
    fun onAdEvent(event: AdEvent, started: Boolean) {
        adInProgress = started
        if (event.type != AdEvent.AdEventType.AD_PROGRESS) {
            log.d("ad event: ${event.type.name}")
            val adData = event.adData
            if (adData != null) {
                log.d("ad event log: $adData")
            }
        }
        if (event.type == AdEvent.AdEventType.STARTED) {
            lastAdStartMillis = System.currentTimeMillis()
            adPlayedThisSession = true
        }
    }

    /**
     * Clearing adPlayedThisSession sends the next request down the first_video path. The
     * in-flight, app-version and duration checks still come before it.
     */
    fun onVideoChanged() {
        // Guarantees ad for the immediately following video.
        if (adInProgress) {
            adInProgress = false
            adPlayedThisSession = false
            log.d("video changed while playing ad, next video will have guaranteed ad")
        }
    }

    /**
     * Only the first call subscribes. Until it runs, foregrounding the app does not reset
     * adPlayedThisSession.
     */
    fun observeAppState() {
        if (subscribed) {
            return
        }
        LoadingIndicatorTracker.getEvents().doOnNext { e ->
            onAppStateChanged(e)
        }.subscribe()
        subscribed = true
    }
}
