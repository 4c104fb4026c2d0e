package flipboard.model

import base.Subscription

/**
 * How a group of items wants to be laid out ("equalStack", "threeUpCover", "fourUpGrid") and the
 * image at its head.
 */
class FeedItemRenderHints(
    var preferredLayoutStyle: String? = null,
    var headerImage: Image? = null,
    /** The masthead a franchise group asks for at its head; none for the plain header. */
    var mastheadLayout: String? = null
) : Subscription()
