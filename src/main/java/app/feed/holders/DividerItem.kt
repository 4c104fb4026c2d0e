package app.feed.holders

/**
 * Divider row that can report selection but has no setter, so the state is fixed at construction.
 */
class DividerItem(private val selected: Boolean = false) : FeedPackageItem(ItemViewType.Companion.ViewType.DIVIDER, false, false, false), Selectable {
    override val isSelected: Boolean
        get() = selected
}
