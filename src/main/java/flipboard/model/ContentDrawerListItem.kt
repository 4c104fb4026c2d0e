package flipboard.model

/**
 * A row of the explore lists: a header, a section, a folder of sections or a carousel of them.
 * itemType tells which; a folder's children are arranged in place.
 */
interface ContentDrawerListItem {
    val itemType: Int

    val children: MutableList<ContentDrawerListItem>?
        get() = null

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_SECTION = 1
        const val TYPE_CAROUSEL = 2
        const val TYPE_FOLDER = 3
        const val TYPE_BRICK = 4
    }
}
