package flipboard.model

import base.Subscription

/**
 * A section of the content guide; with a brick it is shown as a picture tile. subhead groups
 * sections under a heading ("" for the tiles at the top).
 */
class ConfigSection : Subscription(), ContentDrawerListItem {
    /** A string for sections; the guide may send a number for some. */
    var remoteid: Any? = null
    var title: String? = null
    var description: String? = null
    var feedType: String? = null
    var service: String? = null
    var imageURL: String? = null
    var subhead: String? = null
    var brick: Brick? = null

    override val itemType: Int
        get() = if (brick != null) ContentDrawerListItem.TYPE_BRICK else ContentDrawerListItem.TYPE_SECTION

    fun isInSubheadGroup(group: String): Boolean = (subhead ?: "") == group
}
