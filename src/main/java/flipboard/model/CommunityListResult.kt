package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The communities (group magazines) a user belongs to, after a list, join or leave.
 */
class CommunityListResult(val communities: List<Magazine>? = null) : FlipboardBaseResponse()
