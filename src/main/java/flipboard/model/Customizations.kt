package flipboard.model

import base.Subscription

/**
 * The customizations a payload's details carry for its item.
 */
class Customizations(val itemRenderHints: CustomizationsRenderHints? = null) : Subscription()
