package flipboard.model.flapresponse

/**
 * The short permanent link of a section.
 */
class ShortenSectionResponse(val permalink: String? = null, val result: String? = null) : FlipboardBaseResponse()
