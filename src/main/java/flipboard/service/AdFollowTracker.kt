package flipboard.service

import flipboard.model.Ad

/**
 * Reports a follow change made from an ad to that ad's follow metric. Changes not made from an ad
 * report nothing.
 */
object AdFollowTracker {
    @JvmStatic
    fun track(origin: String?, ad: Ad?, isEligible: Boolean, isPreview: Boolean) {
        if (ad == null) {
            return
        }
        AdManager3.log.d("follow from ad ${ad.ad_type}, origin $origin")
        AdManager3.logAdMetricDefault(ad.getMetricValues()?.follow, ad, isPreview, isEligible)
    }
}
