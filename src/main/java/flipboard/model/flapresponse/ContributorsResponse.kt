package flipboard.model.flapresponse

import flipboard.model.Commentary

/**
 * The contributors (or members) of a magazine or a group.
 */
class ContributorsResponse(val contributors: List<Commentary> = emptyList()) : FlipboardBaseResponse()
