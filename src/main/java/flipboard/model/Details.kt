/*
 * Wraps one optional Customizations object, assigned once when the object is constructed.
 */
package flipboard.model

import base.Subscription

class Details(customizations: Customizations?) : Subscription() {
    val customizations: Customizations?

    init {
        this.customizations = customizations
    }
}
