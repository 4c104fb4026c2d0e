package flipboard.model

import base.Subscription

/**
 * How a group of items wants to be laid out ("equalStack", "threeUpCover", "fourUpGrid") and the
 * image at its head.
 */
class FeedItemRenderHints(
    var preferredLayoutStyle: String? = null,
    var headerImage: Image? = null
) : Subscription()
