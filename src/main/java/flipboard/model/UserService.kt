package flipboard.model

import base.Subscription

/**
 * An account of the user on one service, as the server describes it.
 */
class UserService : Subscription() {
    var service: String? = null
    var userid: String? = null
    var screenName: String? = null
    var name: String? = null
    var profileImageUrl: String? = null
    var description: String? = null
    var email: String? = null
    var confirmedEmail: Boolean = false
    var allowedToSubscribe: Boolean = false
    var links: List<WebLink>? = null
}
