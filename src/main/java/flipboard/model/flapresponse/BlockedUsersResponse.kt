package flipboard.model.flapresponse

import flipboard.model.FeedSectionLink

/**
 * The users the current user has blocked, as links to their profiles.
 */
class BlockedUsersResponse(val items: List<FeedSectionLink> = emptyList()) : FlipboardBaseResponse()
