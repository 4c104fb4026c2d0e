/*
 * Decides when a feed may fetch its next ad, loads it, prepares its view and hands it to the owner
 * for placement. requestAds checks the fetch gates and pacing, then builds an Observable of
 * AdSlot, either from a locally built DFP redirect ad or from a Flint fetch on the IO scheduler.
 * subscribeToAds then runs that Observable: it waits for MRAID loads, binds VAST and DFP
 * persistent video ads as floating views on the main thread, and passes each slot to tryToPlaceAd.
 * The owner calls onAdConsumed once a slot is placed. The owner also holds the map of placed ads,
 * which this class reads through the placedAds lambda and partly clears in discardUnseenAds. The
 * fields adCount, readyToFetch, pendingAdHolder and adSubscription carry fetch state between these
 * calls, and a timestamp in global prefs caps how often persistent video ads are shown.
 */
package flipboard.service

import actions.CrashLogger
import actions.NativeAdHelper
import ads.AdHelper
import ads.BrandSafetyTargetingKeys
import ads.releaseAdView
import android.os.Bundle
import android.view.View
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import app.ads.AdRequestOptions
import app.ads.ViewabilitySession
import app.common.ViewUtils
import app.common.getStringPref
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.common.subscribeOnMainThread
import app.resources.R.dimen as DimenRes
import app.resources.R.layout as ResourceIdsK
import com.google.android.gms.ads.nativead.NativeAd
import flipboard.activities.FlipboardActivity
import flipboard.gui.FeedAdView
import flipboard.gui.FlipToast
import flipboard.gui.FloatingAdView
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.section.item.NativeAdItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.service.AdManager3.AdEvent2
import flipboard.service.AdManager3.AdSlot
import flipboard.util.BitmapUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import observers.ObserverAdapter
import settings.ButtonSettings
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * placedAds must return the owner's live TreeMap, keyed by item index, because discardUnseenAds
 * removes entries through a view of it. An adLimit of -1 means no limit.
 */
internal class AdManager2(
  private val activity: FlipboardActivity,
  private val briefing: Boolean,                    // Created by a Briefing?
  private val adLimit: Int = -1,
  private val adQueryConfig: AdRequestOptions,
  private val placedAds: () -> TreeMap<Int, AdSlot>,
  private val tryToPlaceAd: (AdSlot) -> Unit
) {

  /**
   * Persistent video gating shared by every instance; the timestamp written here is read by
   * isPersistentVideoDue.
   */
  companion object PersistentVideoPrefs {
    fun isVastAllowed() = ButtonSettings.instance.isVastEnabled()
    fun isDfpPersistentVideoEnabled() = getConfigSetting().enableBriefingDfpPersistentVideoAds

    // timestamp when we last rendered a persistent video ad
    private const val pref_key_last_persistent_video_ad_seen = "last_persistent_video_ad_seen"

    // optional override of the persistent video ad frequency cap, in seconds
    private const val pref_key_persistent_video_ad_frequency_cap_override = "pref_key_persistent_video_ad_frequency_cap_override"

    /**
     * Stores the current wall-clock time in milliseconds, which restarts the frequency cap;
     * bindDfpPersistentVideo calls this when a video session begins and the slot's impression is
     * not yet logged.
     */
    fun markPersistentVideoSeen() {
      GlobalPrefs.globalSharedPrefs.edit {
        putLong(pref_key_last_persistent_video_ad_seen, System.currentTimeMillis())
      }
    }

    /**
     * Resets the last markPersistentVideoSeen() timestamp.
     */
    fun clearPersistentVideoSeen() {
      GlobalPrefs.globalSharedPrefs.edit {
        remove(pref_key_last_persistent_video_ad_seen)
      }
    }
  }

  /**
   * Lazily created five-flag arrays per Ad, dropped by clearWebViewAds.
   */
  private val adFlags = HashMap<Ad, BooleanArray>()

  /**
   * Count of consumed ads: adCount + 1 is sent as the next adPosition, it feeds getAdPacing, it is
   * compared against adLimit, and clearWebViewAds resets it to 0.
   */
  private var adCount = 0
  /**
   * Non-null while an ad pipeline is running; requestAds will not start another until doFinally
   * clears it.
   */
  private var adSubscription: Disposable? = null
  /**
   * Slot already given to tryToPlaceAd but not yet consumed; requestAds retries it instead of
   * fetching a new ad.
   */
  private var pendingAdHolder: AdSlot? = null
  /**
   * Set to false while a replacement or persistent video ad is being handled, and back to true by
   * selectAdSource for ordinary ads, by enableFetching and by clearWebViewAds.
   */
  private var readyToFetch = true

  fun isBriefing() = briefing

  /**
   * The override pref is in seconds, and "-1" selects the config timeout; e.g. an override of "30"
   * gives a 30000 ms cap, and a last-seen time 20 s ago returns false. With no stored timestamp, 0
   * is used, so the result is true unless the cap exceeds the current epoch time.
   */
  private fun isPersistentVideoDue() : Boolean {
    val override = GlobalPrefs.globalSharedPrefs.getStringPref(PersistentVideoPrefs.pref_key_persistent_video_ad_frequency_cap_override)?: "-1"
    val adFrequencyCapMillis : Long = when (val ms = override.toInt()) {
      -1 -> ConfigManager.config.showPersistentVideoTimeoutSeconds.toLong() * 1000
      else -> ms.toLong() * 1000
    }

    return  System.currentTimeMillis() - GlobalPrefs.globalSharedPrefs.getLong(PersistentVideoPrefs.pref_key_last_persistent_video_ad_seen, 0) > adFrequencyCapMillis
  }

  /**
   * Get the index that corresponds to the last ad that was successfully placed, or -1 if no such
   * ad exists.
   */
  fun getLastPlacedAdIndex(): Int {
    // lastEntry gives the highest key, since the map is sorted by index.
    return placedAds().lastEntry()?.key ?: -1
  }

  fun getPlacedAdsInRange(fromKey: Int, inclusive: Boolean, toKey: Int, inclusive1: Boolean): Map<Int, AdSlot> {
    // The returned map is a view backed by the owner's map, not a copy.
    return placedAds().subMap(fromKey, inclusive, toKey, inclusive1)
  }

  /**
   * Creates and stores the array on first request, so later calls for the same ad share and mutate
   * one array.
   */
  fun getAdFlags(ad: Ad): BooleanArray {
    var adFlags = adFlags[ad]
    if (adFlags == null) {
      adFlags = BooleanArray(5)
      this.adFlags[ad] = adFlags
    }
    return adFlags
  }

  fun enableFetching() {
    readyToFetch = true
  }

  /**
   * Bumping adCount shifts pacing and the next adPosition; clearing the pending slot makes the
   * next requestAds fetch a new ad.
   */
  fun onAdConsumed() {
    adCount++
    pendingAdHolder = null
  }

  /**
   * Removes the slot's floating view and releases its view, then loads either its Flint backup ad
   * or turns the slot's own ad into a no-ad. Both paths stop further fetching and replace any
   * running pipeline through subscribeToAds; afterwards a brand safety analytics event records
   * which method was used.
   */
  fun replaceDroppedAd(
    adHolder: AdSlot,
    section: Section,
    floatingViewCoordinator: FloatingViewCoordinator
  ) {
    floatingViewCoordinator.removeFloatingView(adHolder.ad.position)
    adHolder.releaseAdView()

    val backupAd = adHolder.backupAd
    val method: String
    // Fetch the Flint Ad and allow it
    if (backupAd != null) {
      readyToFetch = false
      AdManager3.log.info("> Replacing it with the Flint backup Ad")
      backupAd.impressionReason = "brand_safety_flint_ad"
      // Both size arguments are passed as 0 for the replacement load.
      val emitter = NativeAdHelper.loadNetworkAds(
        listOf(backupAd),
        0,
        0,
        briefing,
        isPersistentVideoDue(),
        true,
        adQueryConfig,
        section,
        adPosition = adCount + 1
      )
      method = "brand_safety_flint_ad"
      subscribeToAds(emitter, section, floatingViewCoordinator = floatingViewCoordinator)
    } else { // Replace with no-ad
      readyToFetch = false
      AdManager3.log.info("> Replacing it with a no-ad")
      val ad = adHolder.ad
      ad.impressionReason = "brand_safety_dropped"
      ad.ad_type = "no-ad"
      // With the item cleared, the analytics bundle below sends an empty content_type for this
      // path.
      ad.item = null
      val emitter = NativeAdHelper.loadNetworkAds(
        listOf(ad),
        0,
        0,
        briefing,
        isPersistentVideoDue(),
        true,
        adQueryConfig,
        section,
        adPosition = adCount + 1
      )
      method = "brand_safety_dropped"
      subscribeToAds(emitter, section, floatingViewCoordinator = floatingViewCoordinator)
    }
    // Built after the branch, so the fields reflect the ad as modified above.
    val bundle = Bundle()
    bundle.putString("content", adHolder.ad.sub_type)
    bundle.putString("content_type", adHolder.ad.item?.type ?: "")
    bundle.putString("method", method) // brand_safety_dropped or brand_safety_flint_ad
    FlipboardManager.instance.analytics.logEvent("brand_safety_ad_dropped", bundle)
  }

  /**
   * Returns the keys of AdSlots which contain a web view before the given cursor position.
   */
  fun getWebViewAdKeysBefore(cursor: Int): Set<Int> {
    // Example: placed keys {3, 8, 15} and cursor 10 give limit 10 and candidates 3 and 8. With
    // cursor 20 the limit is 15, and since headMap is exclusive the last placed ad is never
    // included.
    val lastPlaced = getLastPlacedAdIndex()

    if (lastPlaced < 0) {
      return emptySet()
    } else {
      val indexLimit = minOf(cursor, lastPlaced)

      return placedAds()
        .headMap(indexLimit, /* inclusive */ false)
        .filterValues { slot ->
          val feedItem = slot.ad.item
          feedItem != null && feedItem.isAdWithWebView()
        }
        .keys
    }
  }

  /**
   * Releases only ads whose item uses a web view; their slots stay in the placed map. Resets the
   * count, the flags and the fetch gate.
   */
  fun clearWebViewAds() {
    adCount = 0
    placedAds().values
      .filter { slot ->
        val feedItem = slot.ad.item
        feedItem != null && feedItem.isAdWithWebView()
      }
      .forEach { adHolder -> adHolder.releaseAdView() }

    adFlags.clear()
    readyToFetch = true
  }

  /**
   * Does nothing once ad.impressionLogged is true; otherwise logs the impression and ends the
   * viewability session on the main thread.
   */
  fun trackImpression(
    ad: Ad,
    impressionUrls: List<String>?,
    event: AdEvent2,
    d: ViewabilitySession? = null,
    adView: View? = null
  ) {
    if (!ad.impressionLogged) {
      AdManager3.logImpression(ad.impressionValue, event, impressionUrls, briefing, ad, adView)
      FlipboardManager.instance.runOnMainFunction {
        d?.finishSession()
      }
    }
  }

  /**
   * Stamps each ad with the time elapsed since the request started. The redirect-fallback loader
   * is used when the first ad whose sub_type is not dfp_redirect has an flcpm value; otherwise the
   * plain network loader is used.
   */
  private fun createAdsPage(width: Int, adPrep: Int, adHelper: AdManager2, section: Section, brandSafetyTargetingKeys: BrandSafetyTargetingKeys?, currentTimeMillis: Long, flintAds: List<Ad>): Observable<AdSlot> {
    val adsPage = flintAds
    for (ad in adsPage) {
      ad.loadingTime = System.currentTimeMillis() - currentTimeMillis
    }

    return if (adsPage.firstOrNull { it.sub_type != "dfp_redirect" }?.flcpm != null) {
      NativeAdHelper.loadWithRedirectFallback(
        adsPage,
        width,
        adPrep,
        adHelper.briefing,
        adHelper.isPersistentVideoDue(),
        true,
        adHelper.adQueryConfig,
        section,
        adPosition = adHelper.adCount + 1,
        brandSafetyTargetingKeys = brandSafetyTargetingKeys
      )
    } else {
      NativeAdHelper.loadNetworkAds(
        adsPage,
        width,
        adPrep,
        adHelper.briefing,
        adHelper.isPersistentVideoDue(),
        true,
        adHelper.adQueryConfig,
        section,
        adPosition = adHelper.adCount + 1,
        brandSafetyTargetingKeys = brandSafetyTargetingKeys
      )
    }
  }

  /**
   * The exception thrown here raises an error in the Flint stream through doOnNext, so an empty or
   * null ad list ends the pipeline before map runs.
   */
  private fun validateFlintResult(flintResult: FlintObject) {
    val ads = flintResult.ads
    if (ads.isNullOrEmpty()) {
      throw RuntimeException("No ads in result object")
    }
  }

  private fun getFlintAds(flintResult: FlintObject): List<Ad>? {
    return flintResult.ads
  }

  /**
   * Pacing is read once, from adCount at subscription time. Disposing the old subscription first
   * lets its doFinally null the field before the new one is stored. MRAID resolution runs before
   * the switch to the main thread; view binding and placement run after it.
   */
  private fun subscribeToAds(
    ads: Observable<AdSlot>,
    section: Section,
    adPrep: Int = 0,
    replacement: Boolean = false,
    floatingViewCoordinator: FloatingViewCoordinator) {
    val pacing = getAdPacing(section.sectionId)

    adSubscription?.dispose()
    adSubscription = ads
      .flatMap { adSlot -> resolveMraidAd(this, adPrep, adSlot) }
      .observeOnMainThread()
      .flatMap { adSlot -> selectAdSource(replacement, this, floatingViewCoordinator, section, adPrep, adSlot) }
      .doOnNext { adSlot -> onAdPlaced(this, pacing, adSlot) }
      .doFinally { adSubscription = null }
      .subscribeWith(ObserverAdapter())
  }

  /**
   * Waits until an MRAID ad has loaded (or times out) before emitting it, so that the ad
   * placeholder height is properly set.
   */
  private fun resolveMraidAd(
    adHelper: AdManager2,
    adPrep: Int,
    adSlot: AdSlot
  ): Observable<AdSlot> {
    // Only standard, valid MRAID ads wait for their view to load; all others pass through
    // unchanged.
    val ad = adSlot.ad

    if (ad.ad_type == "standard") {
      val feedItem = ad.item

      if (feedItem != null && feedItem.isMraidAd() && ad.isValid()) {
        // The view is built on the main thread, and if it has not loaded within the configured
        // seconds the timeout error is logged and ends the stream.
        return Observable
          .create { emitter: ObservableEmitter<AdSlot> ->
            bindMraidView(adSlot, adHelper, adPrep, ad, emitter)
          }
          .subscribeOnMainThread()
          .timeout(ConfigManager.config.briefingMraidAdsTimeoutSeconds.toLong(), TimeUnit.SECONDS)
          .doOnError { e ->
            onMraidLoadFailed(adHelper, ad, e)
          }
      }
    }

    return Observable.just(adSlot)
  }

  private fun bindMraidView(
    c: AdSlot,
    adHelper: AdManager2,
    adPrep: Int, ad: Ad, b: ObservableEmitter<AdSlot>
  ) {
    // A width is passed only outside a briefing; in a briefing it is null.
    val adView = FeedAdView(
      adHelper.activity,
      if (!adHelper.briefing) ViewUtils.getAdWidthFor(adPrep, adHelper.activity) else null
    )
    // Emits the slot only once the MRAID content reports it has loaded, so the placeholder height
    // is known.
    adView.onMraidViewLoaded = {
      b.onNext(c)
      b.onComplete()
    }
    adView.setAd(ad.item)
    // The view is attached to the slot before loading finishes, so the slot holds it whether or
    // not loading completes.
    c.adView = adView
  }

  private fun onMraidLoadFailed(
    adHelper: AdManager2,
    ad: Ad,
    e: Throwable
  ) {
    // MRAID ads didn't load in time. Just don't place them.
    adHelper.trackImpression(ad, ad.impression_tracking_urls, AdEvent2.UNPLACED)
    // The error is still passed on after logging, so the flatMap ends the pipeline.
    CrashLogger.logException(e)
  }

  /**
   * The ad's item and page minimums are overwritten with the section pacing. The slot is stored as
   * pending before tryToPlaceAd, so requestAds can retry it if it is not consumed.
   */
  private fun onAdPlaced(adHelper: AdManager2, sectionAdPacingValue: Int, h1: AdSlot) {
    h1.ad.min_items_before_shown = sectionAdPacingValue
    h1.ad.min_pages_before_shown = sectionAdPacingValue
    adHelper.pendingAdHolder = h1
    adHelper.tryToPlaceAd(h1)
  }

  /**
   * For example, a VAST ad with VAST enabled and no replacement stops fetching and becomes a
   * floating view. A DFP persistent video also needs a referred FeedItem. Any other ad re-enables
   * fetching and passes straight through.
   */
  private fun selectAdSource(
    replacement: Boolean,
    adHelper: AdManager2,
    floatingViewCoordinator: FloatingViewCoordinator,
    section: Section,
    adPrep: Int,
    m: AdSlot
  ): Observable<AdSlot> {
    val adItem = m.ad.item
    // DFP native ad, if any
    val dfpAd = adItem?.dfpUnifiedNativeAd
    // Get underlying Flint FeedItem (e.g. needs to be passed to click listener)
    val feedItem = adItem?.refersTo

    return if (m.ad.isVast() && PersistentVideoPrefs.isVastAllowed() && !replacement) {
      adHelper.readyToFetch = false // don't fetch any more

      Observable.create<AdSlot> {
        bindVastAd(adHelper, floatingViewCoordinator, m, section, it)
      }

    } else if (m.ad.isDfpPersistentVideo() && feedItem != null  && PersistentVideoPrefs.isDfpPersistentVideoEnabled() && !replacement) {
      adHelper.readyToFetch = false // don't fetch any more

      Observable.create<AdSlot> {
        bindDfpPersistentVideo(adHelper, adPrep, m, floatingViewCoordinator, adItem, section, dfpAd, feedItem, it)
      }

    } else {
      adHelper.readyToFetch = true

      Observable.just(m)
    }
  }

  private fun bindVastAd(
    adHelper: AdManager2,
    floatingViewCoordinator: FloatingViewCoordinator,
    c: AdSlot,
    section: Section,
    b: ObservableEmitter<AdSlot>
  ) {
    // The floating layout is chosen by whether this is a briefing.
    val floatingAdView = FloatingAdView(adHelper.activity, if (!adHelper.briefing) ResourceIdsK.floating_ad_view else ResourceIdsK.floating_ad_view_briefing)
    val ad = c.ad
    floatingAdView.bind(adHelper, section, ad, true)
    c.adViewHolder = floatingAdView

    // If the view is already laid out the slot is emitted at once; otherwise it waits for the
    // first layout change, and removing the listener keeps it to a single emission.
    if (ViewCompat.isLaidOut(floatingAdView) && !floatingAdView.isLayoutRequested) {
      b.onNext(c)
      b.onComplete()
    } else {
      floatingAdView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
          v: View,
          left: Int,
          top: Int,
          right: Int,
          bottom: Int,
          oldLeft: Int,
          oldTop: Int,
          oldRight: Int,
          oldBottom: Int
        ) {
          v.removeOnLayoutChangeListener(this)
          b.onNext(c)
          b.onComplete()
        }
      })
    }

    // VAST ad view is a floating ad.
    floatingViewCoordinator.addFloatingView(floatingAdView, c.ad.position)
  }

  private fun bindDfpPersistentVideo(
    adHelper: AdManager2,
    adPrep: Int,
    m: AdSlot,
    floatingViewCoordinator: FloatingViewCoordinator,
    adItem: FeedItem?,
    section: Section,
    dfpNativoAd: NativeAd?,
    feedItem: FeedItem,
    b: ObservableEmitter<AdSlot>
  ) {
    val resources = adHelper.activity.resources
    // Used as top and bottom padding outside a briefing.
    val sentinelHeight = resources.getDimensionPixelSize(DimenRes.sentinel_height)

    // DFP video ad view
    val videoItemViewClass = if (!adHelper.briefing) ResourceIdsK.native_video_ad_item else ResourceIdsK.native_video_ad_item_briefing
    val adWidth = if (!adHelper.briefing) ViewUtils.getAdWidthFor(adPrep, adHelper.activity) else null

    val dfpAdViewContainer = NativeAdItemView.create(
      adHelper.activity,
      videoItemViewClass,
      /* customTracking */ true,
      width = adWidth
    )

    val dfpAdView = dfpAdViewContainer.wrapInNativeAdView()

    // add vertical padding outside of briefing
    if (!adHelper.isBriefing()) {
      dfpAdView.setPadding(dfpAdView.paddingLeft, sentinelHeight, dfpAdView.paddingRight, sentinelHeight)
    }

    dfpAdView.setNativeAd(dfpNativoAd)

    // wireup NativeAdItemViews necessary APIs
    adItem?.let { dfpAdViewContainer.bindAd(it, section) }
    dfpAdViewContainer.setOnClickListener(View.OnClickListener { v ->
      onAdClick(feedItem, v)
    })
    // The seen timestamp and the impression are recorded only while m.ad has no logged impression,
    // and the impression tracked is that of the FeedItem's flintAd, not m.ad.
    dfpAdViewContainer.onSessionBegun = {
      if (!m.ad.impressionLogged) {
          PersistentVideoPrefs.markPersistentVideoSeen()

          val flintAd: Ad? = feedItem.flintAd
          if (flintAd != null) {
            adHelper.trackImpression(flintAd, flintAd.impression_tracking_urls, AdEvent2.IMPRESSION)
          }
        }
      }

    // inject the wrapped view object into the holder
    val adViewHolder = dfpAdViewContainer.viewHolder
    m.adViewHolder = adViewHolder

    // Same emit-now-or-after-first-layout rule as for VAST ads.
    if (ViewCompat.isLaidOut(adViewHolder.view) && !adViewHolder.view.isLayoutRequested) {
      b.onNext(m)
      b.onComplete()
    } else {
      adViewHolder.view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
          v: View, left: Int, top: Int, right: Int, bottom: Int,
          oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
          v.removeOnLayoutChangeListener(this)
          // ad view is now properly bound and attached to our holder
          b.onNext(m)
          b.onComplete()
        }
      })
    }

    // treat this as a FloatingAd
    floatingViewCoordinator.addFloatingView(adViewHolder, m.ad.position)
    // Fetching stays off after a persistent video until its floating view is hidden.
    floatingViewCoordinator.setOnFloatingViewHidden {
      // enable ad fetching
      adHelper.enableFetching()
    }
  }

  /**
   * Click tracking uses the Flint FeedItem behind the DFP ad.
   */
  private fun onAdClick(feedItem: FeedItem, v: View) {
    AdManager3.logAdClick(feedItem.clickValue, feedItem.clickTrackingUrls, feedItem.flintAd, true)
  }

  /**
   * Fetching requires all of the following: ads allowed, readyToFetch, no running pipeline, the
   * last placed ad index not beyond adPrep, and the limit not reached. A pending slot is retried
   * before any new fetch.
   */
  fun requestAds(
    section: Section,
    adQueryFeedId: String,
    width: Int,
    height: Int,
    adPrep: Int,
    pacing: Int,
    briefingMigration: Boolean,
    floatingViewCoordinator: FloatingViewCoordinator,
    brandSafetyTagsProvider: (() -> BrandSafetyTargetingKeys?)?
  ) {
    if (!FlipboardManager.instance.isAdsAllowed()) {
      return
    }
    val adSubscriptionActive = adSubscription != null
    val placedAdInAreaOfInterest = getLastPlacedAdIndex() > adPrep
    if (readyToFetch && !adSubscriptionActive && !placedAdInAreaOfInterest && !isAdLimitReached()) {
      val h1 = pendingAdHolder
      if (h1 != null) {
        tryToPlaceAd(h1)
      } else {
        val sectionAdPacingValue = getAdPacing(section.sectionId)
        val ngl = AdHelper.getAdPrepNgl()
        if (!briefing) {
          // Example: pacing 10 and ngl 3 give a start of 7, so with 5 items since the last ad it
          // returns and with 7 it fetches. An ngl of -1 gives 0, and an ngl of 15 gives -5, which
          // is clamped to 0.
          val nglRangeStart = if (ngl == -1) 0 else (sectionAdPacingValue - ngl).coerceIn(0, sectionAdPacingValue)
          AdManager3.log.d("Ad prep = $ngl, Ad pacing = $sectionAdPacingValue, items shown since last ad = $pacing")
          if (pacing < nglRangeStart) {
            return
          }
        }
        var brandSafetyConfig: BrandSafetyTargetingKeys? = null
        if (AdHelper.isBrandSafetyEnabled(briefing)) {
          // When brand safety is on, a missing provider or a null result skips this fetch
          // entirely.
          val config = brandSafetyTagsProvider?.invoke() ?: return
          brandSafetyConfig = config
          AdManager3.log.d("Brand Safety tags ${config.tags}, Keywords: ${config.keywords}, Adjacent topics: ${config.adjacentTopics}, Content Urls: ${config.contentUrls}")
        }

        if (GlobalPrefs.globalSharedPrefs.getBoolean("pref_key_enable_ad_fetch_toast", false)) {
          val message: String
          message = if (briefing) {
            "Fetching next ad"
          } else {
            "Fetching next ad after $pacing items since last ad, Ad Prep=$ngl Ad Pacing=$sectionAdPacingValue"
          }
          FlipToast.show(activity, message)
        }
        val currentTimeMillis = System.currentTimeMillis()
        // A debug pref skips Flint and builds a local dfp_redirect ad carrying the section pacing.
        val ad: Observable<AdSlot> = if (GlobalPrefs.globalSharedPrefs
            .getBoolean("pref_key_enable_dfp_direct_request", false)
        ) {
          AdManager3.log.d("Requesting an Ad from DFP")
          val flintAd = Ad()
          flintAd.ad_type = "native"
          flintAd.sub_type = "dfp_redirect"
          val feedItem = FeedItem()
          feedItem.type = "dfp-redirect"
          flintAd.item = feedItem
          flintAd.min_items_before_shown = sectionAdPacingValue
          flintAd.min_pages_before_shown = sectionAdPacingValue

          NativeAdHelper.loadNetworkAds(
            listOf(flintAd),
            width, height,
            briefing,
            isPersistentVideoDue(),
            true,
            adQueryConfig,
            section,
            adPosition = adCount + 1,
            brandSafetyTargetingKeys = brandSafetyConfig
          )
        } else {
          AdManager3.log.d("Requesting an Ad from Flint")
          val isBriefingRequest = briefing
          // A local adCount shadows the field and holds the next position number.
          val adCount = adCount + 1
          val showPersistentVideoAd = isPersistentVideoDue()
          val adTypeConfig = section.meta.adHints?.let(NativeAdHelper::findDfpAdUnit)
          val params = AdHelper.buildAdRequestParams(true, isBriefingRequest, adCount, showPersistentVideoAd, adTypeConfig, brandSafetyConfig)
          AdManager.fetchSectionAd(adQueryFeedId, null, null, 0, null, null, null,
            null, null, null, null, isBriefingRequest, true,
            params,
            isPersistentVideoDue()
          )
            .subscribeOnIo()
            .doOnNext { flintResult -> validateFlintResult(flintResult) }
            .map { flintResult -> getFlintAds(flintResult)!! }
            .flatMap { flintAds -> createAdsPage(width, height, this, section, brandSafetyConfig, currentTimeMillis, flintAds!!) }
        }
        // height becomes adPrep and briefingMigration becomes replacement, so during a migration
        // VAST and DFP video ads are not bound as floating views.
        subscribeToAds(ad, section, height, briefingMigration, floatingViewCoordinator)
      }
    }
  }

  /**
   * Perform cleanup that, for instance, must be done when this ad helper is no longer going to be used.
   */
  fun release() {
    // Web view ads are released before the pipeline is disposed.
    clearWebViewAds()
    adSubscription?.dispose()
  }

  /**
   * Discards all the ads placed in positions > [startIndex].
   */
  fun discardUnseenAds(startIndex: Int): Set<Int> {
    BitmapUtil.trace("AdManager:discardUnseenAds")

    val adPositions = LinkedHashSet<Int>()
    val unseenAds = ArrayList<AdSlot>()
    val pendingAd = pendingAdHolder
    if (pendingAd != null) {
      unseenAds.add(pendingAd)
    }

    pendingAdHolder = null

    // A view backed by the owner's map, so clearing it removes those entries from placedAds.
    val adsToDiscard = placedAds().tailMap(startIndex, false)

    // Example: keys {2, 5, 9} with startIndex 5 release and return only 9. Positions keep
    // ascending key order.
    for ((index, adSlot) in adsToDiscard) {
      adPositions.add(index)
      unseenAds.add(adSlot)
      adSlot.releaseAdView()
    }
    adsToDiscard.clear()

    // The pending slot and every discarded slot are reported as unplaced, unless their impression
    // was already logged.
    unseenAds.forEach { adSlot ->
      trackImpression(adSlot.ad, adSlot.ad.impression_tracking_urls, AdEvent2.UNPLACED)
    }

    return adPositions
  }

  /**
   * Pacing depends on adCount, so it changes after each onAdConsumed.
   */
  fun getAdPacing(sectionId: String) = AdManager3.getPacingForSection(sectionId, adCount, true, false)

  /**
   * Example: adLimit 3 with adCount 3 returns true; -1 never does.
   */
  private fun isAdLimitReached(): Boolean =
      adLimit != -1 && adCount >= adLimit
}
