/*
 * Video form of the native tracker: it builds the session with mediaSession true, then creates
 * MediaEvents on it. Player callbacks and direct calls become OM media events. Each method returns
 * Unit on success. It returns null when an exception is sent to the error logger, or when
 * finishSession has already cleared mediaEvents. loadMedia should precede startMedia, because the
 * loaded event has to come first. Instances come only from createSession.
 */
package app.ads

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.media.MediaEvents
import com.iab.omid.library.flipboard.adsession.media.PlayerState
import com.iab.omid.library.flipboard.adsession.media.Position
import com.iab.omid.library.flipboard.adsession.media.VastProperties
import flipboard.model.VendorVerification
import java.net.MalformedURLException

/**
 * Private so that construction goes through createSession, which catches the MalformedURLException
 * this constructor can throw.
 */
class MediaAdSession @Throws(MalformedURLException::class) private constructor(
    nativeAdView: View,
    adContext: Context,
    scripts: List<VendorVerification>
) : ViewabilityTracker(nativeAdView, adContext, scripts, true) {

    /**
     * Created during init, after the superclass has built session; set to null by finishSession,
     * which turns later media calls into no-ops.
     */
    private var mediaEvents: MediaEvents? = MediaEvents.createMediaEvents(session)

    override fun finishSession(): Unit? {
        return try {
            // Cleared before finishing, so media calls stop even if finish throws.
            mediaEvents = null
            super.finishSession()
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }
    }

    /**
     * Sends loaded once with non-skippable, standalone VAST properties, passing autoConfig as the
     * autoplay flag. It shares the loaded flag with recordImpression, so whichever runs first
     * sends the only loaded event.
     */
    fun loadMedia(autoConfig: Boolean): Unit? {
        return try {
            if (!loaded) {
                adEvents.loaded(
                    VastProperties.createVastPropertiesForNonSkippableMedia(
                        autoConfig,
                        Position.STANDALONE
                    )
                )
                loaded = true
            }
            // An explicit Unit lets callers tell success from the null returned on failure.
            Unit
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }

    }

    /**
     * Volume is expected as a 0..1 fraction, such as the value from
     * ErrorHandlerSetup.getDeviceVolume.
     */
    fun startMedia(totalDuration: Float, volume: Float): Unit? {
        return try {
            mediaEvents?.start(totalDuration, volume)
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }

    }

    fun firstQuartile(): Unit? {
        return try {
            mediaEvents?.firstQuartile()
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }

    }

    fun midpoint(): Unit? {
        return try {
            mediaEvents?.midpoint()
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }

    }

    fun thirdQuartile(): Unit? {
        return try {
            mediaEvents?.thirdQuartile()
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }

    }

    fun complete(): Unit? {
        return try {
            mediaEvents?.complete()
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }

    }

    fun pauseMedia(): Unit? {
        return try {
            mediaEvents?.pause()
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }

    }

    fun resumeMedia(): Unit? {
        return try {
            mediaEvents?.resume()
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }

    }

    fun skipMedia(): Unit? {
        return try {
            mediaEvents?.skipped()
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }
    }

    /** Buffering started ([complete] false) or ended ([complete] true). */
    fun setBufferingComplete(complete: Boolean): Unit? {
        return try {
            if (complete) mediaEvents?.bufferFinish() else mediaEvents?.bufferStart()
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }
    }

    /**
     * Reports a player state change; expandMedia reports EXPANDED the same way, and onFullscreen
     * uses it.
     */
    fun collapseMedia(): Unit? {
        return try {
            mediaEvents?.playerStateChange(PlayerState.COLLAPSED)
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }

    }

    fun expandMedia(): Unit? {
        return try {
            mediaEvents?.playerStateChange(PlayerState.EXPANDED)
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }

    }

    /**
     * The PlaybackListener callbacks forward to the matching media methods and drop their return
     * values, so failures appear only in the error log.
     */
    override fun onStart(duration: Float, volume: Float) {
        startMedia(duration, volume)
    }

    override fun onFirstQuartile() {
        firstQuartile()
    }

    override fun onMidpoint() {
        midpoint()
    }

    override fun onThirdQuartile() {
        thirdQuartile()
    }

    override fun onComplete() {
        complete()
    }

    override fun onFullscreen() {
        expandMedia()
    }

    /**
     * Returns null while OM is inactive or when construction throws, so callers must handle having
     * no tracker.
     */
    companion object MediaAdSessionFactory {
        fun createSession(
            nativeAdView: View,
            adContext: Context,
            scripts: List<VendorVerification>
        ): MediaAdSession? {
            return try {
                if (ErrorHandlerSetup.isActive()) {
                    MediaAdSession(nativeAdView, adContext, scripts)
                } else null
            } catch (t: Exception) {
                ErrorHandlerSetup.errorLogger(t, null)
                null
            }
        }
    }
}
