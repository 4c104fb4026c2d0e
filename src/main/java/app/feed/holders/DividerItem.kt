/*
 * A divider feed item whose selection state is fixed when it is built; assigning isSelected
 * changes nothing.
 */
package app.feed.holders

class DividerItem(private val selected: Boolean = false) : FeedPackageItem(ViewTypes.ViewType.DIVIDER, false, false, false), Selectable {
    override var isSelected: Boolean
        get() = selected
        set(value) = Unit
}
