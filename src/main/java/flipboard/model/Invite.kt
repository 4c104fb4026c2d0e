package flipboard.model

import base.Subscription

/**
 * An invitation to contribute to a magazine; inviteToken is what accepting sends back.
 */
class Invite : Subscription() {
    var title: String? = null
    var magazineTarget: String? = null
    var inviteToken: String? = null
    var authorDisplayName: String? = null
    var authorImage: Image? = null
}
