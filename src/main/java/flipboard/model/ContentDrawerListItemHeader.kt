package flipboard.model

/**
 * A heading in an explore list, with an optional line under it.
 */
open class ContentDrawerListItemHeader(val title: String?, val subtitle: String?) : ContentDrawerListItem {
    override val itemType: Int get() = ContentDrawerListItem.TYPE_HEADER
}
