/*
 * Wraps an optional VastAd, exposed unchanged as the Ad property.
 */
package flipboard.model

import base.Subscription

class Vast(vastAd: VastAd?) : Subscription() {
    val Ad = vastAd
}
