package flipboard.model.flapresponse

/**
 * Whether a username is free; username echoes the name asked about.
 */
class CheckUsernameResponse(val username: String? = null, val available: Boolean = false) : FlipboardBaseResponse()
