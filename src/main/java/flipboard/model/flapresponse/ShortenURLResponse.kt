package flipboard.model.flapresponse

/**
 * A short link for a URL; result is the short link.
 */
class ShortenURLResponse(@JvmField val result: String? = null) : FlipboardBaseResponse()
