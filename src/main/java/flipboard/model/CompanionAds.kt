package flipboard.model

import base.Subscription

/**
 * An ad shown with another one; index is the page it goes before (-3: after the last).
 */
class CompanionAds(val index: Int = 0, val companion_ad: Ad? = null) : Subscription()
