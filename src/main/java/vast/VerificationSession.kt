package vast

import android.content.Context
import android.view.View
import app.ads.MediaAdSession
import app.ads.PlaybackListener
import flipboard.model.VendorVerification

/**
 * The open-measurement session of a VAST video played full screen: its playback milestones,
 * pauses, skips and buffering go to a media session of the verification scripts of the ad.
 */
class VerificationSession private constructor(private val session: MediaAdSession) : PlaybackListener by session {
    fun start() {
        session.startSession()
        session.loadMedia(true)
    }

    fun finish() {
        session.finishSession()
    }

    fun pause() {
        session.pauseMedia()
    }

    fun resume() {
        session.resumeMedia()
    }

    fun skip() {
        session.skipMedia()
    }

    fun setBufferingComplete(complete: Boolean) {
        session.setBufferingComplete(complete)
    }

    object Factory {
        /** Null when the ad has no verification scripts or open measurement is not active. */
        fun create(view: View, context: Context, scripts: List<VendorVerification>?): VerificationSession? =
            scripts?.let { MediaAdSession.createSession(view, context, it) }?.let { VerificationSession(it) }
    }

    companion object {
        @JvmField
        val factory = Factory
    }
}
