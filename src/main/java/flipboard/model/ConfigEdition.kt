package flipboard.model

import base.Subscription

/**
 * An edition of the content guide (a language and a region); currentEdition marks the one in use.
 */
class ConfigEdition : Subscription() {
    var displayName: String? = null
    var language: String? = null
    var locale: String? = null
    var currentEdition: Boolean = false
}
