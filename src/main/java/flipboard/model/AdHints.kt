package flipboard.model

import base.Subscription

/**
 * Where a section's ads come from.
 */
class AdHints(val units: List<AdUnit> = emptyList()) : Subscription()
