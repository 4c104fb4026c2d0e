package flipboard.model

import base.Subscription

/**
 * The URLs a VAST video pings at each point of its playback.
 */
class Tracking(
    val start: List<String>? = null,
    val firstQuartile: List<String>? = null,
    val midpoint: List<String>? = null,
    val thirdQuartile: List<String>? = null,
    val complete: List<String>? = null,
    val pause: List<String>? = null,
    val fullscreen: List<String>? = null
) : Subscription()
