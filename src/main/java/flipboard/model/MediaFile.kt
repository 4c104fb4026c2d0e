package flipboard.model

import base.Subscription

/**
 * One encoding of a VAST video: its MIME type, size and URL.
 */
class MediaFile(val type: String? = null, val width: Int = 0, val height: Int = 0, val uri: String? = null) : Subscription()
