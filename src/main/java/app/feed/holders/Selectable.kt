package app.feed.holders

/**
 * A simple interface for use where certain items can be 'selected' for an action.
 */
interface Selectable {
    /**
     * Mutable so selection can be toggled in place without rebuilding the item.
     */
    var isSelected: Boolean
}
