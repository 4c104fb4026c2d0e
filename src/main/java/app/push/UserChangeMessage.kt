package app.push

import flipboard.service.User2

/**
 * We got a different user logged into the app.
 */
class UserChangeMessage(
    val current: User2,
    val previous: User2?,
    val token: String?
) : PushMessage()
