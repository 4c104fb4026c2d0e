package flipboard.model.flapresponse

import flipboard.model.TocSection

/**
 * The answer to accepting an invite: the magazine joined, and whether it was newly created.
 */
class AcceptInviteResponse(val results: List<TocSection>? = null, val created: Boolean = false) : FlipboardBaseResponse()
