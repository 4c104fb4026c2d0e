package flipboard.model

import base.Subscription

/**
 * The user metadata a feed carries: the user's id, accounts, experiments and the revision of the
 * stored state.
 */
class UserServices : Subscription() {
    var userid: Long = 0
    var myServices: List<UserService>? = null
    var experiments: Map<String, Any>? = null
    var stateRevisions: StateRevisions? = null

    class StateRevisions : Subscription() {
        var user: String? = null
    }
}
