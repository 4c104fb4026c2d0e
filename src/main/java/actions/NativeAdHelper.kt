/*
 * Loads ads for feed slots and emits each result as an AdManager3.AdSlot through an Observable.
 * requestAd builds the targeting map and routes each ad by type. The routes are a DFP banner
 * request, a unified AdLoader request with native, custom-format and banner listeners (optionally
 * after an Amazon TAM bid), or direct use of an ad that already has content. Load callbacks push
 * into a serialized PublishSubject, which the caller sees through a configured timeout.
 * loadNetworkAds and loadWithRedirectFallback chain attempts and end in a "no-ad" slot, and brand
 * safety keys are stored on each loaded slot.
 */
package actions

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

import ads.AdHelper
import ads.BrandSafetyTargetingKeys

import app.ads.AdRequestOptions

import experiments.Experiments

import flipboard.app.ConsentManager
import flipboard.gui.section.item.BannerAdView
import flipboard.model.Ad
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.BrandSafetyKeys
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.FeedItemStream
import flipboard.model.Image
import flipboard.service.AdDebugOverrides
import flipboard.service.AdManager
import flipboard.service.AdManager3
import flipboard.service.AutoplayPolicy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getConfig
import flipboard.service.getConfigSetting
import flipboard.service.globalNoBackupSharedPrefs
import flipboard.util.FtvHelper
import flipboard.util.beginTrace

import java.io.IOException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import io.reactivex.rxjava3.core.Observable

import observers.ObserverAdapter
import rx.Result

import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

import app.common.ViewUtils.isAppBundle as isBundleInstalled
import app.common.isNotEmptyCollection
import app.common.observeOnComputation
import app.common.observeOnMainThread
import app.common.subscribeOnIo as subscribeOnBackground
import app.common.subscribeOnIo

object NativeAdHelper {

    private object MultiValueEntryFormatter : ((Map.Entry<String, List<String>>) -> CharSequence)  {
        override fun invoke(it: Map.Entry<String, List<String>>) = "${it.key}=${it.value}"
    }
    private object ObjectEntryFormatter : ((Map.Entry<String, Any>) -> CharSequence)  {
        override fun invoke(it: Map.Entry<String, Any>) = "${it.key}=${it.value}"
    }
    private object DfpSizeFormatter : ((DfpAdSize) -> CharSequence)  {
        override fun invoke(it: DfpAdSize) = "${it.width}x${it.height}"
    }
    private object DfpSizeFormatterAlt : ((DfpAdSize) -> CharSequence)  {
        override fun invoke(it: DfpAdSize) = "${it.width}x${it.height}"
    }

    /**
     * Requests a single banner through an AdManagerAdView and emits the slot once the banner
     * loads. On success, the ad item becomes an "mraid-adx" item with the size actually served,
     * and the slot gets a BannerAdView. On failure, an IOException is emitted. The returned
     * Observable times out after the configured dfpMraidAdsTimeoutSeconds.
     */
    @JvmStatic
    fun loadDfpMraidAd(
            adHolder: AdManager3.AdSlot,
            section: Section?,
            fromBriefing: Boolean,
            adSizes: List<DfpAdSize>? = null,
            targetingKeyValues: Map<String, Any>? = null
    ): Observable<AdManager3.AdSlot> {
        beginTrace("NativeAdHelper:handleDfpMraidAd")

        AdManager3.log.d("[ Loading DFP banner ad... ]")

        // A debug unit override is written into the item before the id is logged and read into the
        // view.
        AdDebugOverrides.getGamUnitIdOverride()?.let { adHolder.ad.item.setDfp_unit_id(it) }

        AdManager3.log.d("DFP request info: Unit ID: ${adHolder.ad.item.getDfp_unit_id()}, " +
                "Banner ad sizes: ${adSizes?.joinToString { it.width.toString() + "x" + it.height }}")

        // A PublishSubject drops events sent before anyone subscribes, which is why the failure
        // callback checks hasObservers before emitting an error. toSerialized serializes onNext,
        // onError and onComplete calls that come from different callback threads.
        val returnObservable: Subject<AdManager3.AdSlot> = PublishSubject.create<AdManager3.AdSlot>().toSerialized()
        // A null or empty adSizes skips the request and goes to the else branch.
        if (isNotEmptyCollection(adSizes)) {
            val publisherAdView = AdManagerAdView(FlipboardManager.requireInstance().appContext)
            publisherAdView.adUnitId = adHolder.ad.item.getDfp_unit_id()
            if (adSizes != null) {
                // Every DfpAdSize becomes an SDK AdSize, for example 300x250 and 1x1, so the
                // server can pick among them.
                publisherAdView.setAdSizes(*adSizes.map { AdSize(it.width, it.height) }.toTypedArray())
            }

            // Load time is measured from here and added to ad.loadingTime rather than assigned, so
            // time already counted for the same ad is kept.
            val startLoadingTime = System.currentTimeMillis()
            publisherAdView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val errorCode = adError.code
                    AdManager3.log.d("DFP banner ad failed to load ($errorCode)")
                    adHolder.ad.loadingTime += System.currentTimeMillis() - startLoadingTime
                    if (returnObservable.hasObservers()) {
                        returnObservable.onError(IOException("DFP Ad failed to load, error code $errorCode"))
                    }
                }

                override fun onAdLoaded() {
                    AdManager3.log.d("DFP banner ad loaded, ad size: ${publisherAdView.adSize}")
                    adHolder.ad.loadingTime += System.currentTimeMillis() - startLoadingTime
                    // An empty string is stored when the response names no mediation adapter.
                    adHolder.ad.mediationAdapterClassName = publisherAdView.responseInfo?.mediationAdapterClassName ?: ""
                    // construct the item
                    adHolder.ad.item.setDfp_ad_sizes(listOf(
                            DfpAdSize(
                                    publisherAdView.adSize.width,
                                    publisherAdView.adSize.height)))
                    // The type changes happen before the BannerAdView binds the item, so the view
                    // sees an "mraid-adx" standard item with the served size.
                    adHolder.ad.ad_type = "standard"
                    adHolder.ad.item.setType("mraid-adx")
                    adHolder.adView = BannerAdView(FlipboardManager.requireInstance().appContext).apply {
                        this.fromBriefing = fromBriefing
                        this.publisherAdView = publisherAdView
                        bindItem(null, section, adHolder.ad.item)
                    }
                    // The slot is linked to its item before emission, so subscribers receive an
                    // attached slot.
                    attachAdHolder(adHolder)

                    returnObservable.onNext(adHolder)
                    returnObservable.onComplete()
                }

                // Opening the banner is logged as a click, using the item's click value and
                // tracking URLs.
                override fun onAdOpened() {
                    super.onAdOpened()
                    adHolder.ad.item?.let {
                        AdManager3.logAdClick(it.getClickValue(), it.getClickTrackingUrls(), it.getFlintAd(), fromBriefing)
                    }
                }
            }

            publisherAdView.loadAd(buildAdManagerRequest(targetingKeyValues))

        } else {
            // Reached when none of the supported banner sizes fits the slot.
            val error = IllegalStateException(
                    "device is not big enough to render any of our supported DFP banner ad size or this version is not supported")
            logException(error)
            if (returnObservable.hasObservers()) {
                returnObservable.onError(error)
            }
        }

        // If nothing arrives within this many seconds, timeout raises a TimeoutException, which is
        // logged before it reaches the subscriber.
        val dfpCallsTimeOutSeconds = getConfig().dfpMraidAdsTimeoutSeconds

        return returnObservable.timeout(dfpCallsTimeOutSeconds, TimeUnit.SECONDS)
                .doOnError { throwable ->
                    if (throwable is TimeoutException) {
                        logException(throwable, "DFP request timed out after $dfpCallsTimeOutSeconds seconds")
                    }
                }
    }

    /**
     * Loads the first "dfp_redirect" ad and passes the first other ad as the header-bidding
     * fallback. When the list has no redirect ad, a new Ad typed "no-ad" is requested instead. Any
     * error becomes a slot for the list's first ad, which is changed in place to "no-ad". With an
     * empty list, ads.first() throws inside onErrorReturn and the error reaches the subscriber.
     */
    @JvmStatic
    fun loadWithRedirectFallback(
            ads: List<Ad>,
            width: Int,
            height: Int,
            fromBriefing: Boolean,
            editionEdgeToEdgeEnabled: Boolean,
            autoPlayOk: Boolean,
            adQueryConfig: AdRequestOptions,
            section: Section? = null,
            item: FeedItem? = null,
            adPosition: Int = -1,
            brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdManager3.AdSlot> {
        val nativeAd = ads.firstOrNull { it.sub_type != "dfp_redirect" }
        val redirectAd: Ad = ads.firstOrNull { it.sub_type == "dfp_redirect" } ?: Ad().apply { this.ad_type = "no-ad" }
        // Amazon TAM use follows the placement's config switch, and header bidding keeps
        // loadAdWithAdvertisingId's default of true.
        return loadAdWithAdvertisingId(
                redirectAd,
                width,
                height,
                fromBriefing,
                editionEdgeToEdgeEnabled,
                autoPlayOk,
                adQueryConfig,
                section,
                item,
                fallbackAd = nativeAd,
                adPosition = adPosition,
                amazonTamSupported = shouldUseAmazonTam(fromBriefing),
                brandSafetyTargetingKeys = brandSafetyTargetingKeys)
                .onErrorReturn { AdManager3.AdSlot(ads.first().apply { ad_type = "no-ad" }) }
                .observeOnComputation()
    }

    /**
     * A page whose first non-redirect ad carries an flcpm value loads through the DFP redirect
     * with that ad as fallback; any other page loads its ads directly.
     */
    fun loadWithFlcpmRedirectFallback(
            ads: List<Ad>, width: Int, height: Int, fromBriefing: Boolean, editionEdgeToEdgeEnabled: Boolean, autoPlayOk: Boolean,
            adQueryConfig: AdRequestOptions, section: Section? = null, adIndex: Int = -1, brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null) =
        loadWithRedirectFallback(ads, width, height, fromBriefing, editionEdgeToEdgeEnabled, autoPlayOk, adQueryConfig, section, null, adIndex, brandSafetyTargetingKeys)

    /**
     * Loads the ads in list order through loadNetworkAds with no feed item; adIndex is passed on
     * as the ad position.
     */
    fun loadWithoutFlcpmRedirectFallback(
            ads: List<Ad>, width: Int, height: Int, fromBriefing: Boolean, editionEdgeToEdgeEnabled: Boolean, autoPlayOk: Boolean,
            adQueryConfig: AdRequestOptions, section: Section? = null, adIndex: Int = -1, brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null) =
        loadNetworkAds(ads, width, height, fromBriefing, editionEdgeToEdgeEnabled, autoPlayOk, adQueryConfig, section, null, adIndex, brandSafetyTargetingKeys)

    /**
     * Tries the ads in list order. Each later ad is subscribed only after every earlier one has
     * failed. When all fail, the subscriber gets a "no-ad" slot made from the first ad. For
     * example, with ads A, B and C, if A errors and B loads, B's slot is emitted and C is never
     * requested. ads[0] is read directly, so an empty list throws before any Observable is
     * returned.
     */
    @JvmStatic
    fun loadNetworkAds(
            ads: List<Ad>,
            width: Int,
            height: Int,
            fromBriefing: Boolean,
            editionEdgeToEdgeEnabled: Boolean,
            autoPlayOk: Boolean,
            adQueryConfig: AdRequestOptions,
            section: Section? = null,
            item: FeedItem? = null,
            adPosition: Int = -1,
            brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdManager3.AdSlot> {
        // With the Open Measurement SDK disabled, every ad's verification scripts are removed and
        // its pre-embedded flag is cleared. This changes the caller's Ad objects.
        if (getConfigSetting().getDisableOpenMeasurementSDK()) {
            ads.forEach { ad ->
                ad.vendor_verification_scripts = null
                ad.opensdk_preembedded = false
            }
        }

        val amazonTamSupported = shouldUseAmazonTam(fromBriefing)
        var observable = loadAdWithAdvertisingId(
                ads[0],
                width,
                height,
                fromBriefing,
                editionEdgeToEdgeEnabled,
                autoPlayOk,
                adQueryConfig,
                section,
                item,
                amazonTamSupported = amazonTamSupported,
                adPosition = adPosition,
                brandSafetyTargetingKeys = brandSafetyTargetingKeys)
        // Building the later Observables does no work yet, because loadAdWithAdvertisingId defers
        // requestAd until subscription.
        for (i in 1 until ads.size) {
            val nextObservable = loadAdWithAdvertisingId(
                    ads[i],
                    width,
                    height,
                    fromBriefing,
                    editionEdgeToEdgeEnabled,
                    autoPlayOk,
                    adQueryConfig,
                    section,
                    item,
                    amazonTamSupported = amazonTamSupported,
                    adPosition = adPosition,
                    brandSafetyTargetingKeys = brandSafetyTargetingKeys)
            // Each step wraps the chain built so far, so an error from ad i resumes with ad i+1.
            observable = observable
                    .onErrorResumeNext { _: Throwable -> nextObservable }
        }
        return observable
                .onErrorReturn { AdManager3.AdSlot(ads.first().apply { ad_type = "no-ad" }) }
                .observeOnComputation()
    }

    /**
     * Sends one AdLoader request that can come back as a native ad, one of several custom-format
     * templates or a banner. Each registered listener builds the slot for its own format and emits
     * it. If the ad version is below the native minimum, the call goes to loadDfpMraidAd instead.
     * A failed request serves fallbackFlintAd when one is given, and the Observable times out like
     * the banner path.
     */
    @JvmStatic
    fun loadUnifiedDfpAd(
            adHolder: AdManager3.AdSlot,
            section: Section?,
            fromBriefing: Boolean,
            width: Int,
            height: Int,
            adSizes: List<DfpAdSize>? = null,
            targetingKeyValues: Map<String, Any>? = null,
            allowsPromotedCollection: Boolean = false,
            fallbackFlintAd: Ad? = null,
            sendHeaderBidding: Boolean = true): Observable<AdManager3.AdSlot> {

        //return if current ad version doesn't allow unified dfp ads, use banner request instead
        val config = getConfig()
        // Briefing and regular placements each have their own minimum version for unified native
        // requests.
        val minUNAVersion = if (fromBriefing) {
            config.dfpMinAppVersionNativeBriefing
        } else {
            config.dfpMinAppVersionNative
        }
        if (!AdHelper.isAdVersionAtLeast(minUNAVersion, fromBriefing)) {
            return loadDfpMraidAd(adHolder, section, fromBriefing, adSizes, targetingKeyValues)
        }

        AdManager3.log.d("[ Loading DFP ad using native + banner unified request ... ]")

        val returnObservable: Subject<AdManager3.AdSlot> = PublishSubject.create<AdManager3.AdSlot>().toSerialized()

        if (sendHeaderBidding) {
            // The unit override only applies when header bidding is sent; otherwise the item keeps
            // its unit id.
            AdDebugOverrides.getGamUnitIdOverride()?.let {
                val adUnitIds = it.split(",")
                adHolder.ad.let {
                    // For example, with override "u1,u2,u3" and position 4, floorMod(4, 3) = 1
                    // picks "u2". Position -1 gives floorMod(-1, 3) = 2, which picks "u3".
                    // floorMod keeps the index non-negative, where % would not.
                    val index = Math.floorMod(it.getPosition(), adUnitIds.size)
                    it.item.setDfp_unit_id(adUnitIds[index])
                }
            }
        }

        AdManager3.log.d("DFP request info: Unit ID: ${adHolder.ad.item.getDfp_unit_id()}, " +
                "Banner ad sizes: ${adSizes?.joinToString { it.width.toString() + "x" + it.height }}")

        // The unit id read here already includes any override applied above.
        val builder = AdLoader.Builder(FlipboardManager.requireInstance().appContext, adHolder.ad.item.getDfp_unit_id())
                .withNativeAdOptions(buildNativeAdOptions())

        // Adds a unified ad listener to the builder.
        addNativeAdListener(builder, adHolder, returnObservable)

        // Adds a custom template ad listener to the builder, if custom template ad is enabled by config
        val customTemplateEnabled = if (fromBriefing) {
            getConfig().dfpMinAppVersionNativeCustomTemplateBriefing
        } else {
            getConfig().dfpMinAppVersionNativeCustomTemplate
        }
        // These config values are minimum versions, not flags, and each format listener is
        // registered only if the current ad version reaches its minimum.
        if (AdHelper.isAdVersionAtLeast(customTemplateEnabled, fromBriefing)) {
            addCustomTemplateListener(builder, adHolder, returnObservable)
        }

        // Adds a custom template ad listener to the builder, if promoted storyboard is enabled by config
        val promotedStoryboardEnabled = getConfig().dfpMinAppVersionPromotedStoryboardCustomTemplate
        // The promoted storyboard check always uses the non-briefing version rule, even for
        // briefing requests.
        if (AdHelper.isAdVersionAtLeast(promotedStoryboardEnabled, false)) {
            addPromotedStoryboardListener(builder, adHolder, returnObservable, width, height)
        }

        // Adds a custom template ad listener to the builder, if promoted collection is enabled by config
        val promotedCollectionEnabled = getConfig().dfpMinAppVersionPromotedCollectionCustomTemplate
        // Promoted collections also need the caller's allowsPromotedCollection to be true.
        if (allowsPromotedCollection && AdHelper.isAdVersionAtLeast(promotedCollectionEnabled, fromBriefing)) {
            addPromotedCollectionListener(builder, adHolder, returnObservable, width, height)
        }

        // Adds a custom template ad listener to the builder to support FSA for 1x1 ads
        val fsaEnabled = getConfig().dfpMinAppVersionFSACustomTemplate
        // The FSA template is registered only when a 1x1 size is requested; a null size list
        // counts as having no 1x1 size.
        val hasSquareSize = adSizes?.any { it.width == 1 && it.height == 1 } ?: false
        if (hasSquareSize && AdHelper.isAdVersionAtLeast(fsaEnabled, fromBriefing)) {
            addFsaCustomTemplateListener(builder, adHolder, returnObservable)
        }

        // header bidding
        if (fallbackFlintAd != null) {
            // When the header-bidding template is served, the fallback flint ad is emitted instead
            // of adHolder.
            addHeaderBiddingTemplateListener(builder, returnObservable, fallbackFlintAd)
        }

        // Adds a banner listener to the builder
        if (adSizes != null) {
            // Without sizes no banner can come back; the native-adx branch in requestAd passes
            // null here.
            addBannerListener(builder, adSizes, adHolder, section, returnObservable, fromBriefing)
        }

        // Handle ad failed to load/loaded
        val loadingStart = System.currentTimeMillis()
        builder.withAdListener(object : AdListener() {
            // Load time is added to the primary ad and, when there is a fallback, also to the
            // fallback, which becomes the slot's backupAd. This general callback never emits;
            // emission is left to the format listeners.
            override fun onAdLoaded() {
                val loadingTime = System.currentTimeMillis() - loadingStart
                adHolder.ad.loadingTime += loadingTime
                if (fallbackFlintAd != null) {
                    fallbackFlintAd.loadingTime += loadingTime
                    adHolder.backupAd = fallbackFlintAd
                }
            }

            // On failure, if someone is subscribed, the fallback flint ad is served as its own
            // attached slot; with no fallback, an IOException is emitted. For example, a no-fill
            // error with a fallback whose flcpm prints as "1.5" sets impressionReason to
            // "GAM_nofill_1.5".
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                val errorCode = loadAdError.code
                AdManager3.log.d("DFP ad request failed to load, error code ($errorCode)")
                adHolder.ad.loadingTime += System.currentTimeMillis() - loadingStart
                if (returnObservable.hasObservers()) {
                    if (fallbackFlintAd != null) {
                        AdManager3.log.d("We serve Flint ad instead")
                        val fallbackAdHolder = AdManager3.AdSlot(fallbackFlintAd)
                        attachAdHolder(fallbackAdHolder)
                        if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                            fallbackFlintAd.impressionReason = "GAM_nofill_${fallbackFlintAd.flcpm}"
                        }
                        returnObservable.onNext(fallbackAdHolder)
                        returnObservable.onComplete()
                    } else if (returnObservable.hasObservers()) {
                        returnObservable.onError(IOException("DFP ad request failed to load, error code ($errorCode)"))
                    }
                }
            }

            // Opening the ad logs a click on the primary ad with its click value and tracking
            // URLs.
            override fun onAdOpened() {
                adHolder.ad.let {
                    AdManager3.logAdClick(it.click_value, it.click_tracking_urls, it, fromBriefing)
                }
            }

            override fun onAdClicked() {
            }
        }).build()

        // send request
        builder.build().loadAd(buildAdManagerRequest(targetingKeyValues))

        val dfpCallsTimeOutSeconds = getConfig().dfpMraidAdsTimeoutSeconds
        // Uses the same timeout and timeout logging as loadDfpMraidAd.
        return returnObservable.timeout(dfpCallsTimeOutSeconds, TimeUnit.SECONDS)
                .doOnError { throwable ->
                    if (throwable is TimeoutException) {
                        logException(throwable, "DFP request timed out after $dfpCallsTimeOutSeconds seconds")
                    }
                }
    }

    /**
     * Registers the header-bidding custom format. When it is served, the GAM template is stored on
     * the fallback flint ad's item, and that ad is emitted in a new slot instead of adHolder.
     */
    private fun addHeaderBiddingTemplateListener(
            builder: AdLoader.Builder,
            returnObservable: Subject<AdManager3.AdSlot>,
            fallbackFlintAd: Ad): AdLoader.Builder {
        return builder.forCustomFormatAd("11863818",
                { customFormatAd ->
                    AdManager3.log.d("DFP unified request header bidding ad loaded ${customFormatAd.getText("Hide")}")
                    onHeaderBiddingTemplateLoaded(fallbackFlintAd, returnObservable, customFormatAd)
                },
                { _, assetName ->
                    AdManager3.log.d("DFP tap on custom template, label: $assetName")
                })
    }

    /**
     * TAM is used unless the config disables it for this placement type, briefing or regular.
     */
    private fun shouldUseAmazonTam(fromBriefing: Boolean) =
            if (fromBriefing) !getConfigSetting().getDisableAmazonTAMBriefing() else !getConfigSetting().getDisableAmazonTAM()

    /**
     * Registers the FSA custom format; a served template is handled by onFsaTemplateLoaded.
     */
    private fun addFsaCustomTemplateListener(
            builder: AdLoader.Builder,
            adHolder: AdManager3.AdSlot,
            adObservable: Subject<AdManager3.AdSlot>): AdLoader.Builder {
        return builder.forCustomFormatAd(
                "11865507",
                { nativeCustomFormatAd ->
                    AdManager3.log.d("DFP unified request FSA custom template ad loaded")
                    onFsaTemplateLoaded(adHolder, adObservable, nativeCustomFormatAd)
                },
                { _, assetName ->
                    AdManager3.log.d("DFP tap on custom template, label: $assetName")
                })
    }

    /**
     * Turns the primary ad into a 1x1 "mraid" standard ad whose script comes from the template's
     * CeltraTag text. The brand safety flag is set only when the brand_safety text is exactly "1".
     * A LineItemID of "_" or blank is stored as null.
     */
    private fun onFsaTemplateLoaded(
            adHolder: AdManager3.AdSlot,
            returnObservable: Subject<AdManager3.AdSlot>,
            nativeCustomFormatAd: NativeCustomFormatAd) {
        val lineItemId = (nativeCustomFormatAd.getText("LineItemID"))?.run { cleanString("${this}") }
        adHolder.ad.let {
            it.ad_type = "standard"
            it.lineItemId = lineItemId
            it.item.apply {
                setDfpNativeCustomTemplateAd(nativeCustomFormatAd)
                script = nativeCustomFormatAd.getText("CeltraTag").toString()
                setBrandSafetyAd(nativeCustomFormatAd.getText("brand_safety")?.toString() == "1")
                setType("mraid")
                setSize(flipboard.model.ads.AdSize(1, 1))
            }
        }

        attachAdHolder(adHolder)
        returnObservable.apply {
            onNext(adHolder)
            onComplete()
        }
    }

    /**
     * The same fallback Ad object is reused, so its item now carries the GAM template.
     */
    private fun onHeaderBiddingTemplateLoaded(
            fallbackFlintAd: Ad, returnObservable: Subject<AdManager3.AdSlot>,
            nativeCustomFormatAd: NativeCustomFormatAd) {
        fallbackFlintAd.item.setDfpNativeCustomTemplateAd(nativeCustomFormatAd)
        val adHolder = AdManager3.AdSlot(fallbackFlintAd)

        attachAdHolder(adHolder)

        returnObservable.apply {
            onNext(adHolder)
            onComplete()
        }
    }

    /**
     * Asks Amazon TAM for a 300x250 bid and emits its custom targeting map once. A failure emits
     * an empty map instead of an error, so the DFP request chained after it still runs, just
     * without TAM keys. The slot id depends on isBoxer.
     */
    @JvmStatic
    fun fetchAmazonTamTargeting(): Observable<Map<String, Any>> =
        Observable.create { emitter ->
            val dtbAdRequest = DTBAdRequest()
            // Pass the provided US Consent string to the DTB SDK
            ConsentManager.getUsPrivacyString()?.let {
                dtbAdRequest.putCustomTarget("us_privacy", it)
            }
            dtbAdRequest.setSizes(DTBAdSize(
                300, 250,
                if (FlipboardManager.requireInstance().isBoxer) {
                    "YOUR_TAM_SLOT_UUID_A"
                } else {
                    "YOUR_TAM_SLOT_UUID_B"
                }
            ))
            // Make the ad request call
            dtbAdRequest.loadAd(object : DTBAdCallback {
                override fun onFailure(dtbAdErrorInfo: AdError) {
                    AdManager3.log.d("Amazon TAM request failed, error: ${dtbAdErrorInfo.message}")
                    emitter.apply {
                        onNext(emptyMap())
                        onComplete()
                    }
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    val amazonTAMCustomTargetingKeyValues = dtbAdResponse.defaultDisplayAdsRequestCustomParams
                    AdManager3.log.d("Amazon TAM request loaded, custom parameters: " +
                            amazonTAMCustomTargetingKeyValues.entries.joinToString { "${it.key}=${it.value}" })
                    emitter.apply {
                        onNext(amazonTAMCustomTargetingKeyValues)
                        onComplete()
                    }
                }
            })
        }

    /**
     * Charges the time spent waiting for TAM to the ad, then starts the unified request. In the
     * key map sum the right operand wins, so a base targeting key replaces a TAM key of the same
     * name. useHeaderBidding is passed on as loadUnifiedDfpAd's sendHeaderBidding. The fallback ad
     * goes along only when this method's sendHeaderBidding is true.
     */
    @JvmStatic
    fun loadUnifiedAfterTam(
            ad: Ad,
            startLoadTimeMillis: Long,
            adHolder: AdManager3.AdSlot,
            section: Section?,
            fromBriefing: Boolean,
            width: Int,
            height: Int,
            supportedAdSizes: List<DfpAdSize>,
            targetingKeyValues: Map<String, Any>,
            adQueryConfig: AdRequestOptions,
            sendHeaderBidding: Boolean,
            fallbackAdIfAvailable: Ad?,
            useHeaderBidding: Boolean,
            amazonTamKeyValues: Map<String, Any>): Observable<AdManager3.AdSlot> {
        ad.loadingTime += System.currentTimeMillis() - startLoadTimeMillis
        return loadUnifiedDfpAd(
                adHolder,
                section,
                fromBriefing,
                width,
                height,
                supportedAdSizes,
                // targeting key-values
                amazonTamKeyValues + targetingKeyValues,
                // promoted collection
                adQueryConfig.allowsPromotedCollection,
                // header bidding
                if (sendHeaderBidding) fallbackAdIfAvailable else null,
                useHeaderBidding)
    }

    private fun passAdHolder(adHolder: AdManager3.AdSlot, brandSafetyKeys: BrandSafetyKeys): AdManager3.AdSlot {
        return adHolder
    }

    private fun storeBrandSafetyKeys(adHolder: AdManager3.AdSlot, brandSafetyKeys: BrandSafetyKeys) {
        adHolder.brandSafetyKeys = brandSafetyKeys
    }

    /**
     * When the ad names brand safety keys (a non-blank brandsafety value), they are fetched and
     * stored on the slot that actually loaded. That slot can be a fallback slot rather than
     * adHolder. Otherwise the loaded slot passes straight through.
     */
    private fun applyBrandSafetyKeys(ad: Ad, adHolder: AdManager3.AdSlot, loadedAdHolder: AdManager3.AdSlot): Observable<AdManager3.AdSlot> {
        val brandsafety: String? = ad.brandsafety
        return if (brandsafety != null && brandsafety.isNotBlank()) {
            // The keys are stored on the loaded holder in doOnNext before the map, so they are set by the
            // time subscribers receive the slot.
            AdManager.fetchBrandSafetyKeys(brandsafety)
                    .doOnNext { storeBrandSafetyKeys(loadedAdHolder, it) }
                    .map { passAdHolder(loadedAdHolder, it) }
        } else {
            Observable.just(loadedAdHolder)
        }
    }

    /**
     * Builds the targeting map for one ad and picks a load path from the ad's type. The branches
     * are tested in order and the first match wins. An ad that matches none produces an
     * IllegalArgumentException error. Every loaded slot then goes through applyBrandSafetyKeys.
     */
    @JvmStatic
    fun requestAd(
            ad: Ad,
            position: Int,
            fallbackFlintAd: Ad?,
            item: FeedItem?,
            section: Section?,
            width: Int,
            height: Int,
            adQueryConfig: AdRequestOptions,
            fromBriefing: Boolean,
            autoPlayOk: Boolean,
            editionEdgeToEdgeEnabled: Boolean,
            brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
            useHeaderBidding: Boolean,
            amazonTamSupported: Boolean,
            advertisingId: Result<String?>?
    ): Observable<AdManager3.AdSlot> {
        AdManager3.log.d("Ad position: $position, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} ")

        // assign the position into the ad and fallbackFlintAd
        ad.position = position
        // Both the primary ad and any fallback ad are stamped with this position.
        fallbackFlintAd?.run { this.position = position }

        // obtain ad holder for future use
        val adHolder = AdManager3.AdSlot(ad)

        // The item's ad hints take precedence over the section's.
        val adHints: AdHints? = item?.adhints ?: section?.getMeta()?.adHints
        val unit = adHints?.let { findDfpAdUnit(it) }
        val supportedAdSizes = getSupportedBannerSizes(width, height, adQueryConfig, fromBriefing)
        // toMutableMap copies the unit's key-values, so the keys added below don't change the unit
        // itself.
        val baseTargeting: MutableMap<String, Any> = unit?.getKvs()?.toMutableMap() ?: LinkedHashMap()
        baseTargeting["ngl"] = if (autoPlayOk) "1" else "0"
        // limit_ad_tracking receives the "1" or "0" limit-tracking flag from getAdvertisingId, not
        // the id itself, and is left out when that value is null.
        advertisingId?.value?.let { baseTargeting["limit_ad_tracking"] = it }
        // The Int position is sent in its string form by buildAdManagerRequest.
        baseTargeting["ad_position"] = position

        // Video ads may autoplay only when autoplay is enabled, the signed-out check passes and this slot allows it
        val isAutoplayEnabled = AutoplayPolicy.isAutoplayEnabled && FtvHelper.isSignedOut() && editionEdgeToEdgeEnabled
        // Becomes true only when the fallback has an flcpm and is kept, and it decides whether the
        // fallback joins the unified request.
        var shouldSendHeaderBidding = false

        baseTargeting["autoplay_video_ok"] = if (isAutoplayEnabled) "1" else "0"
        if (fallbackFlintAd != null) {
            val flcpm = fallbackFlintAd.flcpm
            if (flcpm != null) {
                AdManager3.log.d("flint header bidding: flcpm $flcpm ad_type ${fallbackFlintAd.ad_type} sub_type ${fallbackFlintAd.sub_type} ")
                // A VAST fallback is kept only if autoplay is enabled. For example, a VAST
                // fallback with autoplay off sends no FLCPM and turns off header bidding, while a
                // non-VAST fallback with an flcpm always sends it.
                val keepFallbackAd = !fallbackFlintAd.isVast || isAutoplayEnabled
                if (keepFallbackAd) {
                    // A debug override replaces the real flcpm value.
                    baseTargeting["FLCPM"] = AdDebugOverrides.getFlcpmOverride() ?: flcpm
                    shouldSendHeaderBidding = true
                }
            }
            // Bidder and ad id are sent even when flcpm is missing or the fallback was dropped
            // from header bidding.
            fallbackFlintAd.flint_bidder?.run { baseTargeting["flint_bidder"] = this }
            fallbackFlintAd.flint_ad_id?.run { baseTargeting["flint_ad_id"] = this }
        }

        // Brand safety flag, when enabled for this placement
        if (AdHelper.isBrandSafetyEnabled(fromBriefing)) {
            // brand_safety=1 is sent when AdHelper enables brand safety for this placement type.
            baseTargeting["brand_safety"] = "1"
        }

        // List values stay lists here, and buildAdManagerRequest sends each one as a multi-value
        // key. Empty lists are left out.
        brandSafetyTargetingKeys?.let {
            // adds kvs for Brand Safety Keys only if they are available
            val tags = it.tags
            if (tags.isNotEmpty()) {
                baseTargeting["brand_safety_tags"] = tags
            }
            val keywords = it.keywords
            if (keywords.isNotEmpty()) {
                baseTargeting["keywords"] = keywords
            }
            val adjacentTopics = it.adjacentTopics
            if (adjacentTopics.isNotEmpty()) {
                baseTargeting["adjacent_topics"] = adjacentTopics
            }
            val contentUrls = it.contentUrls
            if (contentUrls.isNotEmpty()) {
                baseTargeting["content_urls"] = contentUrls
            }
            val turl = it.firstContentUrl
            if (turl != null) {
                baseTargeting["turl"] = turl
            }
            val isFirstAdjacentItemClean = it.isFirstUrlClean
            if (isFirstAdjacentItemClean != null) {
                // The key is sent only when the value is known, as "1" or "0".
                baseTargeting["isFirstAdjacentItemClean"] = if (isFirstAdjacentItemClean) "1" else "0"
            }
        }

        val adObservable: Observable<AdManager3.AdSlot> = when {
            // For flint ads, both DFP Creative Tag ads and DFP Native Ads
            ad.ad_type == "standard" && ad.item.isMraidAdx() -> {
                // The banner path gets only the supported sizes, so baseTargeting is not sent with
                // this request.
                loadDfpMraidAd(adHolder, section, fromBriefing, supportedAdSizes)
            }
            ad.ad_type == "native" && ad.item.isNativeAdx() -> {
                // A native-adx ad asks for native formats only: no banner sizes, no promoted
                // collection and no fallback.
                loadUnifiedDfpAd(
                        adHolder,
                        section,
                        fromBriefing,
                        width,
                        height,
                        null,
                        baseTargeting,
                        false,
                        null)
            }
            // A redirect needs a DFP unit, taken either from the ad hints or from its item.
            ad.ad_type == "native" && ad.item != null && ad.item.isDfpRedirect
                    && (unit != null || ad.item.getDfp_unit_id() != null) -> {
                if (useHeaderBidding && unit != null) {
                    // With header bidding on, the hint unit replaces the item's own unit id.
                    adHolder.ad.item.setDfp_unit_id(unit.unit_id)
                }
                if (amazonTamSupported) {
                    // TAM is asked only when 300x250 is among the sizes that fit; otherwise the
                    // unified request goes out at once.
                    val mpuSize = supportedAdSizes.find { it.width == 300 && it.height == 250 }
                    if (mpuSize != null) {
                        val loadTimestamp = System.currentTimeMillis()
                        // The TAM call runs on the IO scheduler, and the DFP request is chained
                        // after its key map arrives. loadTimestamp lets that wait be counted in
                        // the ad's loading time.
                        fetchAmazonTamTargeting()
                                .subscribeOnIo()
                                .flatMap { amazonTamKeyValues ->
                                    loadUnifiedAfterTam(ad, loadTimestamp, adHolder, section, fromBriefing, width, height,
                                            supportedAdSizes, baseTargeting, adQueryConfig, shouldSendHeaderBidding,
                                            fallbackFlintAd, useHeaderBidding, amazonTamKeyValues)
                                }
                    } else {
                        loadUnifiedDfpAd(adHolder, section, fromBriefing, width, height, supportedAdSizes, baseTargeting,
                                adQueryConfig.allowsPromotedCollection, if (shouldSendHeaderBidding) fallbackFlintAd else null,
                                useHeaderBidding)
                    }
                } else {
                    loadUnifiedDfpAd(adHolder, section, fromBriefing, width, height, supportedAdSizes, baseTargeting,
                            adQueryConfig.allowsPromotedCollection, if (shouldSendHeaderBidding) fallbackFlintAd else null,
                            useHeaderBidding)
                }
            }
            // An ad that is valid and not from a third-party network needs no request and is
            // emitted as it is. A VAST ad on this path also needs editionEdgeToEdgeEnabled.
            ad.isValid() && !ad.isThirdPartyNetworkAd() -> {
                if (ad.isVast && !editionEdgeToEdgeEnabled) {
                    Observable.error<AdManager3.AdSlot>(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                } else {
                    attachAdHolder(adHolder)
                    Observable.just(adHolder)
                }
            }
            else -> Observable.error<AdManager3.AdSlot>(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
        }
        // flatMap passes each loaded slot, including fallback slots, through applyBrandSafetyKeys.
        return adObservable.flatMap { applyBrandSafetyKeys(ad, adHolder, it) }
    }

    // Links the ad holder to the ad's item; plain items are wrapped as native ad items.
    private fun attachAdHolder(adHolder: AdManager3.AdSlot) {
        val item = adHolder.ad.item
        if (item != null) {
            item.setAdHolder(adHolder)
            // For a group item, every child is linked to the same slot. Other items that are
            // neither video nor MRAID get wrapped.
            if (item.isGroup) {
                item.getItems()?.forEach { it.setAdHolder(adHolder) }
            } else if (!item.isVideoAd() && !item.isMraidAd() && !item.isMraidAdx()) {
                // The ad's item is swapped for a "native-ad" wrapper that refers to the original
                // item.
                adHolder.ad.item = wrapItemAsNativeAd(item, adHolder)
            }
        }
    }

    // "_" and blank template values count as missing
    private fun cleanString(value: String): String? =
            if (value == "_" || value.isBlank()) null else value

    /**
     * Fetches the advertising id info on the background scheduler, since that call blocks, then
     * runs requestAd on the main thread. Nothing happens until the returned Observable is
     * subscribed, and loadNetworkAds relies on this to try its ads one after another.
     */
    private fun loadAdWithAdvertisingId(
            ad: Ad,
            width: Int,
            height: Int,
            fromBriefing: Boolean,
            editionEdgeToEdgeEnabled: Boolean,
            autoPlayOk: Boolean,
            adQueryConfig: AdRequestOptions = AdRequestOptions(),
            section: Section? = null,
            item: FeedItem? = null,
            useHeaderBidding: Boolean = true,
            amazonTamSupported: Boolean = false,
            adPosition: Int = -1,
            fallbackAd: Ad? = null,
            brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdManager3.AdSlot> {
        return Observable.just(0)
                .subscribeOnBackground()
                .map { getAdvertisingId() }
                .observeOnMainThread()
                .flatMap { advertisingId ->
                    requestAd(
                            ad,
                            adPosition,
                            fallbackAd,
                            item,
                            section,
                            width,
                            height,
                            adQueryConfig,
                            fromBriefing,
                            autoPlayOk,
                            editionEdgeToEdgeEnabled,
                            brandSafetyTargetingKeys,
                            useHeaderBidding,
                            amazonTamSupported,
                            advertisingId)
                }
    }

    // Adds a custom template ad listener that builds a native ad item from the template.
    private fun addCustomTemplateListener(
            builder: AdLoader.Builder,
            adHolder: AdManager3.AdSlot,
            returnObservable: Subject<AdManager3.AdSlot>): AdLoader.Builder {
        // Registers the custom template format. The ad's item is replaced with the wrapper from
        // buildCustomTemplateItem, which links itself to the slot, so attachAdHolder is not called
        // here.
        return builder.forCustomFormatAd("11778778", { nativeCustomFormatAd ->
            AdManager3.log.d("DFP unified request custom template ad loaded")
            val lineItemId = (nativeCustomFormatAd.getText("LineItemID"))?.run { cleanString("${this}") }
            adHolder.ad.item = buildCustomTemplateItem(nativeCustomFormatAd, adHolder)
            adHolder.ad.lineItemId = lineItemId
            returnObservable.run {
                this.onNext(adHolder)
                this.onComplete()
            }
        }, { _, assetName ->
            AdManager3.log.d("DFP tap on custom template, label: $assetName")
        })
    }

    /**
     * Builds two items: an inner "native-adx" item filled from the template's texts and images,
     * and an outer "native-ad" item that refers to it and is returned. Text fields that are "_" or
     * blank become null. Image sizes default to 0 when the image has no drawable.
     */
    private fun buildCustomTemplateItem(
            nativeCustomFormatAd: NativeCustomFormatAd,
            adHolder: AdManager3.AdSlot): FeedItem {
        val item = FeedItem().apply {
            // The inner id comes from the template object's hashCode, while the outer id uses the
            // ad's ad_id.
            id = "synthetic-dfp-native-ad-" + nativeCustomFormatAd.hashCode()
            type = "native-adx"
            setDfpNativeCustomTemplateAd(nativeCustomFormatAd)
            title = (nativeCustomFormatAd.getText("headline"))?.run { cleanString("${this}") }
            strippedExcerptText = (nativeCustomFormatAd.getText("body"))?.run { cleanString("${this}") }
            authorDisplayName = (nativeCustomFormatAd.getText("advertiser"))?.run { cleanString("${this}") }
            callToActionText = (nativeCustomFormatAd.getText("call_to_action"))?.run { cleanString("${this}") }
            // click_url is copied without cleanString, so a "_" value is kept.
            sourceURL = (nativeCustomFormatAd.getText("click_url"))?.toString()
            // The brand safety flag is true only for the exact text "1", and a missing value gives
            // false.
            setBrandSafetyAd((nativeCustomFormatAd.getText("brand_safety"))?.run { this.toString() == "1" } ?: false)
            nativeCustomFormatAd.getImage("image")?.let {
                val image = Image(url = it.uri.toString())
                image.setDrawable(it.drawable)
                image.original_width = it.drawable?.intrinsicWidth ?: 0
                image.original_height = it.drawable?.intrinsicHeight ?: 0
                this.setImage(image)
            }
            nativeCustomFormatAd.getImage("logo")?.let {
                val logoImage = Image(url = it.uri.toString())
                logoImage.setDrawable(it.drawable)
                setAuthorImage(logoImage)
            }
            this.setAdHolder(adHolder)
        }

        // the ad item refers to the built item
        return FeedItem().apply {
            type = "native-ad"
            this.setRefersTo(item)
            id = "ad-" + adHolder.ad.ad_id
            this.setDfpNativeCustomTemplateAd(nativeCustomFormatAd)
            this.setAdHolder(adHolder)
        }
    }

    // Wraps the item as a native ad item; the item itself gets its caret icon hidden.
    private fun wrapItemAsNativeAd(item: FeedItem, adHolder: AdManager3.AdSlot): FeedItem {
        item.isHideCaretIcon = true

        return FeedItem().apply {
            type = "native-ad"
            this.setRefersTo(item)
            // The wrapper keeps the wrapped item's id and template, so both items share one id.
            id = item.id

            this.setAdHolder(adHolder)
            this.setDfpNativeCustomTemplateAd(item.getDfpNativeCustomTemplateAd())
        }
    }

    /**
     * Registers the unified native format. The loaded ad records its mediation adapter, replaces
     * the slot's item with a wrapper from buildUnifiedNativeItem and is emitted. The log tells
     * video from non-video ads by their media content.
     */
    private fun addNativeAdListener(
            builder: AdLoader.Builder,
            adHolder: AdManager3.AdSlot,
            returnObservable: Subject<AdManager3.AdSlot>): AdLoader.Builder {
        return builder.forNativeAd { unifiedNativeAd ->
            AdManager3.log.d("DFP unified request ${if (unifiedNativeAd.mediaContent?.hasVideoContent() == true)
                "native video ad"
            else
                "native ad"
            } loaded from adapter: ${unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""}")
            adHolder.ad.mediationAdapterClassName = unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""
            adHolder.ad.item = buildUnifiedNativeItem(unifiedNativeAd, adHolder)
            returnObservable.onNext(adHolder)
            returnObservable.onComplete()
        }
    }

    /**
     * Has the same two-level shape as buildCustomTemplateItem, filled from the NativeAd's fields.
     * Only the first image is used, and only if it has a URI.
     */
    private fun buildUnifiedNativeItem(
            unifiedNativeAd: NativeAd,
            adHolder: AdManager3.AdSlot): FeedItem {
        val item = FeedItem().apply {
            id = "synthetic-dfp-native-ad-" + unifiedNativeAd.hashCode()
            type = "native-adx"

            setDfpUnifiedNativeAd(unifiedNativeAd)
            title = unifiedNativeAd.headline?.run { cleanString(this) }
            strippedExcerptText = unifiedNativeAd.body?.run { cleanString(this) }
            authorDisplayName = unifiedNativeAd.advertiser?.run { cleanString(this) }
            callToActionText = unifiedNativeAd.callToAction?.run { cleanString(this) }
            val firstImage: NativeAd.Image? = unifiedNativeAd.images.firstOrNull()
            firstImage?.uri?.let { uri ->
                // the image is referenced by its uri string
                val image = Image(url = uri.toString())
                image.setDrawable(firstImage.drawable)
                image.original_width = firstImage.drawable?.intrinsicWidth ?: 0
                image.original_height = firstImage.drawable?.intrinsicHeight ?: 0
                setImage(image)
            }
            this.setAdHolder(adHolder)
        }

        // the ad item refers to the built item
        return FeedItem().apply {
            type = "native-ad"
            this.setRefersTo(item)
            id = "ad-" + adHolder.ad.ad_id
            this.setDfpUnifiedNativeAd(unifiedNativeAd)
            this.setAdHolder(adHolder)
        }
    }

    // Returns the first DFP unit that has a unit id.
    @JvmStatic
    fun findDfpAdUnit(adHints: AdHints): AdUnit? {
        // Units are scanned in list order, and a "dfp" unit without a unit_id is skipped.
        adHints.units.forEach { adUnit ->
            if (adUnit.type == "dfp" && adUnit.unit_id != null) {
                return adUnit
            }
        }
        return null
    }

    /**
     * Registers the banner format for the given sizes on the unified loader. A served banner is
     * handled as in loadDfpMraidAd: the item becomes "mraid-adx" with the served size and gets a
     * BannerAdView before the slot is emitted.
     */
    private fun addBannerListener(
            builder: AdLoader.Builder,
            adSizes: List<DfpAdSize>,
            adHolder: AdManager3.AdSlot,
            section: Section?,
            returnObservable: Subject<AdManager3.AdSlot>,
            fromBriefing: Boolean): AdLoader.Builder {
        builder.forAdManagerAdView({ adManagerAdView ->
            AdManager3.log.d("DFP unified request banner ad loaded")

            adHolder.ad.mediationAdapterClassName = adManagerAdView.responseInfo?.mediationAdapterClassName ?: ""
            adHolder.ad.ad_type = "standard"
            adHolder.ad.item.setType("mraid-adx")
            adHolder.ad.item.setDfp_ad_sizes(listOf(
                    DfpAdSize(
                            adManagerAdView.adSize.width,
                            adManagerAdView.adSize.height)))
            adHolder.adView = BannerAdView(FlipboardManager.requireInstance().appContext).apply {
                this.fromBriefing = fromBriefing
                publisherAdView = adManagerAdView
                bindItem(null, section, adHolder.ad.item)
            }
            attachAdHolder(adHolder)
            returnObservable.onNext(adHolder)
            returnObservable.onComplete()
        }, *adSizes.map { AdSize(it.width, it.height) }.toTypedArray())

        // Banner view options are left at their defaults.
        return builder.withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder()
                .build())
    }

    /**
     * Lists the banner sizes the slot can hold, in the order 300x250, 300x600, 1x1. Each size
     * needs its option in adQueryConfig and the minimum version stored under its size key. The two
     * larger sizes also need width and height strictly above their own. For example, a 320x600
     * slot gets 300x250 but not 300x600, because 600 is not above 600.
     */
    @JvmStatic
    fun getSupportedBannerSizes(
            width: Int,
            height: Int,
            adQueryConfig: AdRequestOptions,
            fromBriefing: Boolean): List<DfpAdSize> {
        val config = getConfig()
        val dfpConfigMap = if (fromBriefing) {
            config.dfpMinAppVersionBannerBriefing
        } else {
            config.dfpMinAppVersionBanner
        }
        val supportedSizes: MutableList<DfpAdSize> = ArrayList()
        if (adQueryConfig.allows300x250 &&
                width > 300 &&
                height > 250 &&
                AdHelper.isAdVersionAtLeast(dfpConfigMap["300x250"], fromBriefing)) {
            supportedSizes.add(DfpAdSize(300, 250))
        }
        if (adQueryConfig.allows300x600 &&
                width > 300 &&
                height > 600 &&
                AdHelper.isAdVersionAtLeast(dfpConfigMap["300x600"], fromBriefing)) {
            supportedSizes.add(DfpAdSize(300, 600))
        }
        // 1x1 has no dimension check.
        if (adQueryConfig.allows1x1 && AdHelper.isAdVersionAtLeast(dfpConfigMap["1x1"], fromBriefing)) {
            supportedSizes.add(DfpAdSize(1, 1))
        }
        return supportedSizes
    }

    /**
     * Collects the fixed targeting keys, then the caller's, then has_location into one
     * insertion-ordered map. A later write to the same key replaces the earlier one, so the caller
     * can override the fixed keys but has_location always comes from the last-location check.
     * Collection values become lists of strings; any other value becomes its toString.
     */
    private fun buildAdManagerRequest(
            targetingKeyValues: Map<String, Any>?): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        val targeting = LinkedHashMap<String, Any>()

        // Adds custom targeting information to the request.
        targeting["connection"] = FlipboardManager.requireInstance().networkMonitor.connectionType
        targeting["experiments"] = Experiments.getActive()
        // bundle_status is sent only as "1" and is left out otherwise.
        if (isBundleInstalled(FlipboardManager.requireInstance().appContext)) {
            targeting["bundle_status"] = "1"
        }

        val promotion = if ("play-store" == "galaxy-store") {
            "galaxystore"
        } else {
            // The promotion id comes from the no-backup prefs and is sent only when one is stored.
            globalNoBackupSharedPrefs.getString("install_promotion_id", null)
        }
        if (promotion != null) {
            targeting["promotion"] = promotion
        }

        // Pass the provided US Consent string to DFP
        ConsentManager.getUsPrivacyString()?.let {
            targeting["us_privacy"] = it
        }

        // add custom targeting key values
        targetingKeyValues?.let { targeting.putAll(it) }
        targeting["has_location"] = if (LocationPrompter.getLastLocation() != null) "1" else "0"
        targeting.forEach {
            when (it.value) {
                is Collection<*> -> {
                    // For example, the list ["a", 3] becomes the two values "a" and "3" under one
                    // key.
                    builder.addCustomTargeting(it.key, (it.value as Collection<*>).map { element -> "$element" })
                }
                else -> {
                    builder.addCustomTargeting(it.key, it.value.toString())
                }
            }
        }

        (targeting["udid"] as? String)?.let {
            // A String udid supplied by the caller is also set as the publisher provided id.
            builder.setPublisherProvidedId(it)
        }
        AdManager3.log.d("DFP request info: Targeting key/values: ${targeting.entries.joinToString { "${it.key}=${it.value}" }}")

        // The last known location, possibly null, is attached to the request as well.
        builder.setLocation(LocationPrompter.getLastLocation())
        builder.setContentUrl("https://www.publisher.example")

        return builder.build()
    }

    /**
     * Video in native ads starts muted.
     */
    private fun buildNativeAdOptions(): NativeAdOptions {
        return NativeAdOptions.Builder()
                .setVideoOptions(
                        VideoOptions.Builder()
                                .setStartMuted(true)
                                .build())
                .build()
    }

    /**
     * Adds a custom template ad listener to the builder to support promoted collection using DFP native ad.
     */
    private fun addPromotedCollectionListener(
            builder: AdLoader.Builder,
            adHolder: AdManager3.AdSlot,
            returnObservable: Subject<AdManager3.AdSlot>,
            width: Int,
            height: Int): AdLoader.Builder {
        // Registers the promoted collection template. A missing or "_" collection id errors at
        // once. Otherwise the promoted stream is fetched on the IO scheduler and handled by
        // onPromotedCollectionStream, with fetch errors forwarded to the subject. The subscription
        // itself discards results, so everything reaches the caller through returnObservable.
        return builder.forCustomFormatAd("11863184", { nativeCustomFormatAd ->
            AdManager3.log.d("DFP promoted collection ad loaded")
            val FSA_companion_id  = (nativeCustomFormatAd.getText("FSAUnitID"))?.run { cleanString("${this}") }
            val FSA_ad_collection_id = nativeCustomFormatAd.getText("collection")?.run { cleanString("$this") }
            val lineItemId = (nativeCustomFormatAd.getText("LineItemID"))?.run { cleanString("${this}") }
            val filter_id = (nativeCustomFormatAd.getText("Filter"))?.run { cleanString("${this}") }
            val lang_id = (nativeCustomFormatAd.getText("Lang"))?.run { cleanString("${this}") }

            AdManager3.log.d("Promoted Collection data: $FSA_ad_collection_id [Line Item ID]: $lineItemId " +
                    "[filter]: $filter_id [lang]: $lang_id")
            when (FSA_ad_collection_id) {
                null -> returnObservable.onError(IllegalStateException("Invalid Promoted collection"))
                else -> {
                    AdManager.fetchAdPromote(FSA_ad_collection_id, lineItemId, filter_id, lang_id)
                        .subscribeOnIo()
                        .doOnNext { feedItemStream ->
                            onPromotedCollectionStream(adHolder, nativeCustomFormatAd, lineItemId, FSA_companion_id, returnObservable, width, height, feedItemStream)
                        }
                        .doOnError { error ->
                            propagateError(returnObservable, error)
                        }
                        .subscribe(ObserverAdapter())
                }
            }
        }, { _, assetName ->
            AdManager3.log.d("DFP tap on custom template, label: $assetName")
        })
    }

    /**
     * Takes the first group item that has children, applies the template to it and makes it the
     * ad's item, recording its remoteid and type as the franchise id and type. With an FSA
     * companion id, a redirect ad for that unit is loaded and stored as dfp_companion_ad before
     * the slot is emitted. A companion failure fails the whole slot. Without a companion id, the
     * slot is emitted at once.
     */
    private fun onPromotedCollectionStream(
            adHolder: AdManager3.AdSlot,
            nativeCustomFormatAd: NativeCustomFormatAd,
            lineItemId: String?,
            FSA_companion_id: String?,
            returnObservable: Subject<AdManager3.AdSlot>,
            width: Int,
            height: Int,
            feedItemStream: FeedItemStream) {
        val collection = feedItemStream.stream?.filterNotNull()?.find { feedItem ->
            // first group item that has items
            feedItem.isGroup && isNotEmptyCollection(feedItem.getItems())
        }
        when (collection) {
            null -> returnObservable.onError(IllegalStateException("no collection is returned"))
            else -> {
                // update the item
                adHolder.ad.apply {

                    item = applyCustomTemplateToItem(collection, nativeCustomFormatAd)

                    this.lineItemId = lineItemId
                    franchiseId = collection.remoteid
                    franchiseType = collection.type
                }
                attachAdHolder(adHolder)
                when (FSA_companion_id) {
                    null -> {
                        returnObservable.onNext(adHolder)
                        returnObservable.onComplete()
                    }
                    else -> loadDfpRedirectAd(null, FSA_companion_id, width, height)
                        .observeOnComputation()
                        .doOnNext { onPromotedCompanionLoaded(adHolder, returnObservable, it) }
                        .doOnError { onPromotedCollectionFailed(returnObservable, it) }
                        .subscribe(ObserverAdapter())
                }
            }
        }
    }

    /**
     * Modifies the original feed item for promoted collection use.
     */
    private fun applyCustomTemplateToItem(
            groupItem: FeedItem,
            nativeCustomFormatAd: NativeCustomFormatAd): FeedItem {
        val presentedBy = nativeCustomFormatAd.getText("PresentedBy")?.run { cleanString("${this}") }
        val companionImage = nativeCustomFormatAd.getImage("logo")
        val advertiserName = nativeCustomFormatAd.getText("advertisername")?.run { cleanString("${this}") }
        val profileId = nativeCustomFormatAd.getText("ProfileID")?.run { cleanString("${this}") }
        val brandSafety = (nativeCustomFormatAd.getText("brand_safety"))?.run { this.toString() == "1" } ?: false

        // apply DFP ad to the item
        groupItem.apply {
            setDfpNativeCustomTemplateAd(nativeCustomFormatAd)
            this.advertiserName = advertiserName
            this.presentedBy = presentedBy
            authorUsername = profileId
            setBrandSafetyAd(brandSafety)

            // A logo becomes the group header image. Existing render hints are kept with only
            // their header image replaced; otherwise new hints are created.
            companionImage?.let {
                val groupHeaderImage = Image(url = it.uri.toString())
                (groupRenderHints ?: FeedItemRenderHints()).apply {
                    headerImage = groupHeaderImage
                }.let {
                    setGroupRenderHints(it)
                }
            }
        }
        // The stream's group item is changed in place and returned, not copied.
        return groupItem
    }

    private fun onPromotedCompanionLoaded(
            adHolder: AdManager3.AdSlot,
            returnObservable: Subject<AdManager3.AdSlot>,
            adSlot: AdManager3.AdSlot) {
        adHolder.ad.dfp_companion_ad = adSlot
        returnObservable.run {
            this.onNext(adHolder)
            this.onComplete()
        }
    }

    private fun onPromotedCollectionFailed(
            returnObservable: Subject<AdManager3.AdSlot>,
            error: Throwable) {
        AdManager3.log.d("promoted collection FSA failed to load, dropping promoted collection")
        returnObservable.onError(error)
    }

    private fun propagateError(
            returnObservable: Subject<AdManager3.AdSlot>,
            error: Throwable) {
        returnObservable.onError(error)
    }

    /**
     * Adds a custom template ad listener to the builder to support promoted storyboard using DFP native ad.
     */
    private fun addPromotedStoryboardListener(
            builder: AdLoader.Builder,
            adHolder: AdManager3.AdSlot,
            returnObservable: Subject<AdManager3.AdSlot>,
            width: Int,
            height: Int): AdLoader.Builder {
        // Works like the promoted collection listener, but with its own asset names (FSAUnitsID,
        // StoryBoard). A null or blank storyboard id errors, and the fetch passes an extra
        // argument of 1.
        return builder.forCustomFormatAd("11917292", { nativeCustomFormatAd ->
            AdManager3.log.d("DFP promoted storyboard ad loaded")
            val FSA_companion_id  = (nativeCustomFormatAd.getText("FSAUnitsID"))?.run { cleanString("${this}") }
            val FSA_ad_storyboard_id = nativeCustomFormatAd.getText("StoryBoard")?.run { cleanString("$this") }
            val lineItemId = (nativeCustomFormatAd.getText("LineItemID"))?.run { cleanString("${this}") }
            val filter_id = (nativeCustomFormatAd.getText("Filter"))?.run { cleanString("${this}") }
            val lang_id = (nativeCustomFormatAd.getText("Lang"))?.run { cleanString("${this}") }

            AdManager3.log.d("Promoted storyboard data: $FSA_ad_storyboard_id [Line Item ID]: $lineItemId " +
                    "[filter]: $filter_id [lang]: $lang_id")
            when {
                FSA_ad_storyboard_id.isNullOrBlank() -> {
                    returnObservable.onError(IllegalStateException("Invalid Promoted storyboard"))
                }
                else -> {
                    AdManager.fetchAdPromote(FSA_ad_storyboard_id, lineItemId, filter_id, lang_id, 1)
                            .subscribeOnIo()
                            .doOnNext { feedItemStream ->
                                onPromotedStoryboardStream(adHolder, nativeCustomFormatAd, lineItemId, FSA_companion_id, returnObservable, width, height, feedItemStream)
                            }
                            .doOnError { error ->
                                propagateStoryboardError(returnObservable, error)
                            }
                            .subscribe(ObserverAdapter())
                }
            }
        }, { _, assetName ->
            AdManager3.log.d("DFP tap on custom template, label: $assetName")
        })
    }

    /**
     * Works like onPromotedCollectionStream, except that the item is the first section in the
     * stream and no franchise fields are set.
     */
    private fun onPromotedStoryboardStream(
            adHolder: AdManager3.AdSlot,
            nativeCustomFormatAd: NativeCustomFormatAd,
            lineItemId: String?,
            FSA_companion_id: String?,
            returnObservable: Subject<AdManager3.AdSlot>,
            width: Int,
            height: Int,
            feedItemStream: FeedItemStream) {
        val storyboard = feedItemStream.stream?.filterNotNull()?.find { feedItem ->
            // first item that is a section
            feedItem.isSection
        }
        when (storyboard) {
            null -> returnObservable.onError(IllegalStateException("no storyboard is returned"))
            else -> {
                // update the item
                adHolder.ad.apply {

                    item = applySponsoredTemplateToItem(storyboard, nativeCustomFormatAd)

                    this.lineItemId = lineItemId
                }
                attachAdHolder(adHolder)
                when (FSA_companion_id) {
                    null -> {
                        returnObservable.onNext(adHolder)
                        returnObservable.onComplete()
                    }
                    else -> loadDfpRedirectAd(null, FSA_companion_id, width, height)
                            .observeOnComputation()
                            .doOnNext { onPromotedStoryboardCompanionLoaded(adHolder, returnObservable, it) }
                            .doOnError { onPromotedStoryboardFailed(returnObservable, it) }
                            .subscribe(ObserverAdapter())
                }
            }
        }
    }

    /**
     * Modifies the original feed item for promoted storyboard use.
     */
    private fun applySponsoredTemplateToItem(
            section: FeedItem,
            _nativeCustomFormatAd: NativeCustomFormatAd): FeedItem {
        val presentedBy = _nativeCustomFormatAd.getText("Presentedby")?.run { cleanString("${this}") }
        val sponsoredByUrl = _nativeCustomFormatAd.getText("SponsorURL")?.run { cleanString("${this}") }
        val sponsoredByName = _nativeCustomFormatAd.getText("SponsorName")?.run { cleanString("${this}") }
        // The "Logo" image supplies the dark-mode URL and "logolightmode" the light-mode URL; only
        // their URIs are kept.
        val sponsoredItemLogoImageUrlDarkMode = (_nativeCustomFormatAd.getImage("Logo"))?.run { uri }
        val sponsoredItemLogoImageUrlLightMode = (_nativeCustomFormatAd.getImage("logolightmode"))?.run { uri }
        // Both flags are true only when the cleaned text is exactly "1".
        val sponsoredByBrand = (_nativeCustomFormatAd.getText("Sponsored"))?.run { cleanString("${this}") } == "1"
        val sponsorUrlClickout = (_nativeCustomFormatAd.getText("Sponsorurlclickout"))?.run { cleanString("${this}") } == "1"

        // apply sponsored template data to the section
        section.apply {
            this.setDfpNativeCustomTemplateAd(_nativeCustomFormatAd)
            this.sponsoredBy = sponsoredByName
            this.presentedBy = presentedBy
            this.sponsorUrl = sponsoredByUrl
            this.sponsoredItemLogoImageUrlDarkMode = sponsoredItemLogoImageUrlDarkMode?.toString()
            this.sponsoredItemLogoImageUrlLightMode = sponsoredItemLogoImageUrlLightMode?.toString()
            this.isSponsoredByBrand = sponsoredByBrand
            this.sponsoredUrlClickout = sponsorUrlClickout
        }
        // The section item is changed in place and returned.
        return section
    }

    private fun onPromotedStoryboardCompanionLoaded(
            adHolder: AdManager3.AdSlot,
            returnObservable: Subject<AdManager3.AdSlot>,
            adSlot: AdManager3.AdSlot) {
        adHolder.ad.dfp_companion_ad = adSlot
        returnObservable.run {
            this.onNext(adHolder)
            this.onComplete()
        }
    }

    private fun onPromotedStoryboardFailed(
            returnObservable: Subject<AdManager3.AdSlot>,
            error: Throwable) {
        AdManager3.log.d("promoted storyboard FSA failed to load, dropping promoted storyboard")
        returnObservable.onError(error)
    }

    private fun propagateStoryboardError(
            returnObservable: Subject<AdManager3.AdSlot>,
            error: Throwable) {
        returnObservable.onError(error)
    }

    /**
     * Returns the limit-ad-tracking flag as "1" or "0" when an advertising id is present. No id,
     * no info or any exception yields a null value, and requestAd then omits limit_ad_tracking.
     */
    private fun getAdvertisingId(): Result<String?> {
        return try {
            AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.requireInstance().lazyContext)?.let { info ->
                if (info.id != null) {
                    Result<String?>(if (info.isLimitAdTrackingEnabled) "1" else "0")
                } else {
                    Result<String?>(null)
                }
            } ?: Result<String?>(null)
        } catch (e: Exception) {
            Result<String?>(null)
        }
    }

    /**
     * Requests a bare native redirect ad for the given unit id, as used for promoted companions:
     * position -1, no header bidding and no TAM, with edge-to-edge allowed and autoplay off.
     */
    fun loadDfpRedirectAd(
            section: Section?,
            dfpUnitId: String,
            width: Int,
            height: Int): Observable<AdManager3.AdSlot> {
        val ad = Ad()
        ad.ad_type = "native"
        ad.sub_type = "dfp_redirect"
        ad.item = FeedItem("dfp-redirect")
        ad.item.setDfp_unit_id(dfpUnitId)
        return loadAdWithAdvertisingId(
                ad,
                width,
                height,
                false,
                true,
                false,
                section = section,
                useHeaderBidding = false,
                amazonTamSupported = false,
                adPosition = -1)
    }
}
