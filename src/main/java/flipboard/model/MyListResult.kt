package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * A list of sections kept for the user (local places); proximityRank 1 is the nearest.
 */
class MyListResult(val items: List<FeedSection> = emptyList()) : FlipboardBaseResponse()
