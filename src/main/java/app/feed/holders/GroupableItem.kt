/*
 * Declares whether an item reports that it sits inside a group.
 */
package app.feed.holders

interface GroupableItem {
    val isInGroup: Boolean
}
