package app.push

import flipboard.service.User2

/**
 * We got a different user logged into the app.
 */
class UserChangeMessage(
    current: User2,
    previous: User2?,
    token: String?
) : PushMessage()
