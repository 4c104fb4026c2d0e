/*
 * Holds an optional click-through string and a list of click-tracking strings.
 */
package flipboard.model

import base.Subscription

class VideoClicks(clickThrough: String?, clickTracking: List<String>?) : Subscription() {
    val ClickThrough = clickThrough
    val ClickTracking = clickTracking
}
