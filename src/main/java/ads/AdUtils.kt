/*
 * Releases ad resources according to the kind of view that holds the ad, and decides whether an ad
 * counts as brand-safe from its item's format checks.
 */
package ads

import flipboard.gui.FeedAdView
import flipboard.gui.section.item.AdItemView2
import flipboard.gui.section.item.BannerAdView
import flipboard.model.Ad
import flipboard.service.AdManager3

/**
 * Releases the view and the native ad resources held by this ad slot.
 */
fun AdManager3.AdSlot.releaseAdView() {

    val view = adView
    if (view is FeedAdView) {
        view.destroy()
    } else if (view is BannerAdView) {
        view.destroyAd()
    } else if (view is AdItemView2) {
        ad.item?.dfpNativeCustomTemplateAd?.destroy()
        view.destroyMraidView()
    } else {
        ad.item?.dfpUnifiedNativeAd?.destroy()
        ad.item?.dfpNativeCustomTemplateAd?.destroy()
    }
}

fun Ad.isBrandSafeAd(): Boolean {
    // Prefers the item this ad's item refers to, and falls back to the ad's own item.
    val item = this.item?.refersTo ?: this.item
    if (item == null || isDfpMediationAd()) {
        return false
    }
    // A native custom template uses its own brand-safety check; all other items qualify only as
    // native Adx or MRAID formats.
    val fullBleed = ad_type != "no-ad" && (
            if (item.dfpNativeCustomTemplateAd != null) item.isBrandSafetyAd() else
                item.isNativeAdx() || item.isMraidFullBleed() || item.isMraidAdx()
            )
    return fullBleed
}
