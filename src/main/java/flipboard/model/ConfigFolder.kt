package flipboard.model

import base.Subscription

/**
 * A page of the content guide: its title, its group id ("new", "premium", "exploreSpotlight",
 * ...) and the sections on it.
 */
class ConfigFolder : Subscription(), ContentDrawerListItem {
    var title: String? = null
    var groupid: String? = null
    var sections: MutableList<ConfigSection> = mutableListOf()

    fun isGroup(group: String): Boolean = groupid == group

    override val itemType: Int get() = ContentDrawerListItem.TYPE_FOLDER

    @Suppress("UNCHECKED_CAST")
    override val children: MutableList<ContentDrawerListItem>?
        get() = sections as MutableList<ContentDrawerListItem>
}
