/*
 * Tracker for native ads: construction builds and registers an OM native session through
 * ErrorHandlerSetup, and onImpression records an impression through the base class. Callers use
 * the companion's factories, which return null when OM is inactive or construction fails, and then
 * call startSession themselves.
 */
package app.ads

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.AdSession
import flipboard.model.VendorVerification
import java.net.MalformedURLException

open class ViewabilityTracker @Throws(MalformedURLException::class) constructor(
    nativeAdView: View,
    adContext: Context,
    scripts: List<VendorVerification>,
    mediaSession: Boolean
) : ViewabilitySession(), PlaybackListener {

    override fun onImpression() {
        recordImpression()
    }

    /**
     * Built during construction and can throw MalformedURLException; the factories turn that into
     * a logged null.
     */
    override val session: AdSession =
        ErrorHandlerSetup.createNativeAdSession(nativeAdView, adContext, scripts, mediaSession)

    companion object NativeAdSessionFactory {
        // Returns the companion itself, so callers can hold the factory as a value.
        val factory get() = this

        // Same as createSession, with mediaSession false unless it is given.
        fun create(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>, mediaSession: Boolean = false) =
            createSession(nativeAdView, adContext, scripts, mediaSession)

        fun createSession(
            nativeAdView: View,
            adContext: Context,
            scripts: List<VendorVerification>,
            mediaSession: Boolean = false
        ): ViewabilityTracker? {
            return try {
                if (ErrorHandlerSetup.isActive()) {
                    ViewabilityTracker(nativeAdView, adContext, scripts, mediaSession)
                } else null
            } catch (t: Exception) {
                ErrorHandlerSetup.errorLogger(t, null)
                null
            }
        }
    }
}
