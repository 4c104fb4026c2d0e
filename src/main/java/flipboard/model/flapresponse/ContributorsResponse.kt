package flipboard.model.flapresponse

import flipboard.model.Commentary

/**
 * The contributors (or members) of a magazine or a group, one page at a time; [pageKey] asks for
 * the next page and is null after the last.
 */
class ContributorsResponse(val contributors: List<Commentary> = emptyList(), val pageKey: String? = null) : FlipboardBaseResponse()
