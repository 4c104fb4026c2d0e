package app.ads

/**
 * Hears the playback milestones of a video ad, so a viewability session can report them. Each
 * milestone does nothing unless the listener overrides it.
 */
interface PlaybackListener {
    /** Playback started: [duration] of the video and the device [volume] in 0..1. */
    fun onStart(duration: Float, volume: Float) {}

    fun onImpression() {}

    fun onFirstQuartile() {}

    fun onMidpoint() {}

    fun onThirdQuartile() {}

    fun onComplete() {}

    fun onPause() {}

    fun onFullscreen() {}
}
