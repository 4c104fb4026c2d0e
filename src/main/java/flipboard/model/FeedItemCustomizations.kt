/*
 * Bundles one feed item's customizations: title, text, rendering hints, a flag that disables the
 * storyboard arrow hint, and franchise hints. The init block copies each constructor argument into
 * a read-only property, so an instance never changes after construction.
 */
package flipboard.model

import base.Subscription

class FeedItemCustomizations(
    title: String?,
    text: String?,
    itemRenderHints: CustomizationsRenderHints?,
    storyboardArrowHintDisabled: Boolean = false,
    franchise: FeedItemRenderHints?) : Subscription() {
    val title: String?
    val text: String?
    val itemRenderHints: CustomizationsRenderHints?
    val storyboardArrowHintDisabled: Boolean
    val franchise: FeedItemRenderHints?

    init {
        this.title = title
        this.text = text
        this.itemRenderHints = itemRenderHints
        this.storyboardArrowHintDisabled = storyboardArrowHintDisabled
        this.franchise = franchise
    }
}
