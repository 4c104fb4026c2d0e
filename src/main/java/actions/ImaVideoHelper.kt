/*
 * Builds the ad tag URI for IMA preroll video ads and creates the ExoPlayer IMA ads loader.
 * buildPrerollUri starts from the configured preroll tag and merges its existing cust_params with
 * item, section, ad and request parameters. It then sets the description, ad unit, privacy and
 * non-personalized parameters on the URL. A tag that doesn't parse as an HTTP URL yields null.
 */
package actions

import android.content.Context
import android.net.Uri
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import flipboard.app.ConsentManager
import flipboard.app.TabletFeatureFlags
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdDebugOverrides
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.configSetting
import flipboard.util.FlipLog
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import ads.AdHelper
import ads.BrandSafetyTargetingKeys
import app.common.UrlDecoder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

object ImaVideoHelper {
    private val logger = FlipLog.registry.getOrCreate("ima_video_helper")

    fun buildPrerollUri(section: Section, feedItem: FeedItem, ad: Ad?, brandSafetyKeys: BrandSafetyTargetingKeys?): Uri? {
        logger.dJava("Preroll video tag [before]: ${configSetting.prerollVideoAdTag}")

        val url = configSetting.prerollVideoAdTag.toHttpUrlOrNull() ?: return null
        val urlBuilder = url.newBuilder()

        val customParameters = mutableMapOf<String, String>()
        // The original cust_params value is decoded and split into key=value pairs so that the
        // pairs added below can replace keys of the same name.
        val origCustomParamsString = UrlDecoder.decode(url.queryParameter("cust_params"))
        // A pair without an "=" is skipped. Values after a second
        // "=" are dropped.
        origCustomParamsString?.split("&")?.forEach {
            val kv = it.split("=")
            if (kv.size >= 2) customParameters[kv[0]] = kv[1]
        }

        // Add custom parameters
        feedItem.partnerID?.let { customParameters["publisher_id"] = it }
        // For example, a duration of 90 goes to bucket "s" (see getDurationBucket).
        customParameters["video_duration"] = getDurationBucket(feedItem.duration)
        customParameters["section_id"] = section.remoteId
        customParameters["topics"] = feedItem.relatedTopicTags.joinToString(",")
        // FLCPM and vastCDNKey are added only for VAST ads, and the debug override wins over the
        // ad's own flcpm.
        if (ad?.isVast == true) {
            val flcpm = AdDebugOverrides.flcpmOverride ?: ad.flcpm
            flcpm?.let { customParameters["FLCPM"] = it }
            ad.item?.vastCDNKey?.let { customParameters["vastCDNKey"] = it }
        }
        ad?.flint_bidder?.let { customParameters["flint_bidder"] = it }
        ad?.flint_ad_id?.let { customParameters["flint_ad_id"] = it }

        val feedRefreshInitiated = section.shouldRefresh()
        val isBoxer = FlipboardManager.instance.isBoxer
        val adHints = section.meta.adHints
        val adUnit = adHints?.let { NativeAdHelper.findDfpAdUnit(it) }
        // Parameters from AdHelper are written last, so they replace any earlier key of the same
        // name, including FLCPM. Collection values become comma lists, so [a, b] is sent as "a,b".
        val params = AdHelper.buildAdRequestParams(feedRefreshInitiated, isBoxer, 0, true, adUnit, brandSafetyKeys)
        params.forEach {
            if (it.value is Collection<*>) {
                customParameters[it.key] = (it.value as Collection<*>).joinToString(",")
            } else {
                customParameters[it.key] = it.value.toString()
            }
        }

        // Use cleaned up custom parameters
        urlBuilder.setQueryParameter("cust_params", customParameters.entries.joinToString("&") { "${it.key}=${it.value}" })

        // Replace the placeholder description URL with the item's source URL
        val descriptionUrlParam = url.queryParameter("description_url")
        // Only an exact "[placeholder]" value is replaced; when the item has no source URL, the
        // placeholder stays.
        if (descriptionUrlParam == "[placeholder]") {
            urlBuilder.setQueryParameter("description_url", feedItem.sourceURL ?: descriptionUrlParam)
        }

        // A debug unit override replaces the tag's iu parameter.
        AdDebugOverrides.prerollAdUnitIdOverride?.let {
            urlBuilder.setQueryParameter("iu", it)
        }

        // Update consent parameters
        ConsentManager.getUsPrivacyString()?.let {
            urlBuilder.setQueryParameter("us_privacy", it)
        }

        // Ask for non-personalized ads
        if (TabletFeatureFlags.consentString?.isNotBlank() == true) {
            // npa=1 is added whenever the consent string is non-blank, whatever its content.
            urlBuilder.setQueryParameter("npa", "1")
        }

        val tag = urlBuilder.toString()
        logger.dJava("Preroll video tag [after] : $tag")
        return Uri.parse(tag)
    }

    /**
     * Buckets by inclusive ranges: 60 gives "xs", 61 gives "s", 700 gives "l" and 1199 gives "xl".
     * Values of 1200 and above, and negative values, fall through to "lf".
     */
    private fun getDurationBucket(duration: Long) = when (duration) {
        in 0..60 -> "xs"
        in 61..180 -> "s"
        in 181..420 -> "m"
        in 421..720 -> "l"
        in 721..1199 -> "xl"
        else -> "lf"
    }

    /**
     * Creates IMA SDK settings that use the default locale's language, then builds an ImaAdsLoader
     * that reports ad events and errors to the given listeners.
     */
    fun createAdsLoader(context: Context, adEventListener: AdEvent.AdEventListener, adErrorListener: AdErrorEvent.AdErrorListener): ImaAdsLoader {
        val sdkFactory = ImaSdkFactory.getInstance()
        val settings = sdkFactory.createImaSdkSettings()
        settings.language = Locale.getDefault().language

        return ImaAdsLoader.Builder(context).apply {
            setImaSdkSettings(settings)
            setAdEventListener(adEventListener)
            setAdErrorListener(adErrorListener)
        }.build()
    }
}
