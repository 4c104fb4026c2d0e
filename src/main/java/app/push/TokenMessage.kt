package app.push

/**
 * We got a new token for the current user.
 */
class TokenMessage(val token: String) : PushMessage()
