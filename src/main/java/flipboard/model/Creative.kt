package flipboard.model

import base.Subscription

/**
 * A VAST creative; a video one carries its linear part.
 */
class Creative(val linear: Linear? = null) : Subscription() {
    /**
     * The playable part of a VAST ad: its encodings, its click targets and its tracking.
     */
    class Linear(
        val mediaFiles: List<MediaFile>? = null,
        val videoClicks: VideoClicks? = null,
        val trackingEvents: TrackingEvents? = null
    ) : Subscription()

    class TrackingEvents(val tracking: List<Tracking>? = null) : Subscription()
}
