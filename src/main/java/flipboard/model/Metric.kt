package flipboard.model

import base.Subscription

/**
 * One count of a profile or a magazine (followers, articles, magazines): raw is the number,
 * value the same number as the server formats it ("1.2K").
 */
class Metric(val type: String, val value: String? = null, val raw: Int = 0, val displayName: String? = null) : Subscription()
