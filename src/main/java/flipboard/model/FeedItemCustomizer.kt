/*
 * Ties a URL and an id to a FeedItemCustomizations object. Only url is a var, so it can be
 * reassigned.
 */
package flipboard.model

import base.Subscription

class FeedItemCustomizer(url: String?, id: String?, customizations: FeedItemCustomizations?) :
    Subscription() {
    var url: String?
    val id: String?
    val customizations: FeedItemCustomizations?

    init {
        this.url = url
        this.id = id
        this.customizations = customizations
    }
}
