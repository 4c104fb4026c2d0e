/*
 * Reacts to ad lifecycle callbacks from a section view. Clicks are tracked against the ad's item.
 * A viewability session is created on load, started when the ad is shown and finished on close.
 * onAdLoaded stores the ad view and the session, and onAdShown later passes both to the impression
 * tracker.
 */
package app.feed.holders

import android.view.View
import app.ads.ViewabilityTracker
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.AdManager2 as AdManager
import app.usage.AdTracker

internal class AdEventListener(
    private val activity: FlipboardActivity,
    private val adManager: AdManager
) : SectionView.AdListener {
    private lateinit var adView: View
    private var session: ViewabilityTracker? = null
    override fun onAdClicked(ad: Ad) {
        // When the item refers to another item, click handling and logging use that referenced
        // item instead.
        var item = ad.item
        val refersTo = item.refersTo
        if (refersTo != null) {
            item = refersTo
        }
        AdTracker.handleAdClick(activity, null, item.flintAd, item.sourceURL)
        AdTracker.logAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd, adManager.isBriefing())
    }

    override fun onAdLoaded(ad: Ad, adView: View) {
        this.adView = adView
        val vendorVerificationScripts = ad.vendor_verification_scripts
        // A session is created only when the ad has verification scripts, has no unified native
        // ad, has a sub type other than "facebook" and has not yet logged an impression. Otherwise
        // the session is null, and showing and closing go ahead without one.
        session =
            if (vendorVerificationScripts != null
                && ad.item.dfpUnifiedNativeAd == null
                && (ad.sub_type != "facebook")
                && !ad.impressionLogged
            ) {
                ViewabilityTracker.factory.createSession(adView, activity, vendorVerificationScripts)
            } else {
                null
            }
    }

    override fun onAdClosed(ad: Ad) {
        session?.finishSession()
        session = null
    }

    /**
     * adView is set only in onAdLoaded; reaching this first throws.
     */
    override fun onAdShown(ad: Ad) {
        session?.startSession()
        adManager.trackImpression(
            ad,
            ad.impression_tracking_urls,
            AdTracker.AdEvent.IMPRESSION,
            session,
            adView
        )
    }
}
