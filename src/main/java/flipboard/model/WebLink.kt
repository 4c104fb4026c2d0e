/*
 * Pairs a non-null title and URL, each stored as a read-only property.
 */
package flipboard.model

import base.Subscription

class WebLink(title: String, url: String) : Subscription() {
    val title = title

    val url = url
}
