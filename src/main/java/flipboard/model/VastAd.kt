/*
 * Holds the optional creatives list and impression strings as Creatives and Impression.
 */
package flipboard.model

import base.Subscription

class VastAd(creatives: List<Creative>?, impressions: List<String>?) : Subscription() {
    val Creatives = creatives

    val Impression = impressions
}
