package flipboard.model

import base.Subscription

/**
 * A push notification as its data arrives; dateSent and expireAt are in milliseconds.
 */
class NotificationMessage : Subscription() {
    var uid: String? = null
    var title: String? = null
    var alert: String? = null
    var actionURL: String? = null
    var ignoreUid: String? = null
    var smallImage: String? = null
    var largeImage: String? = null
    var dateSent: Long = 0
    var expireAt: Long = 0
    var usage_event_type: String? = null
    var flab_cell_id: String? = null
    var flab_experiment_id: String? = null
    var group: Group? = null

    /**
     * The group notifications of one kind are bundled under.
     */
    class Group : Subscription() {
        var id: String? = null
        var title: String? = null
    }
}
