/*
 * Builds a group-header package row from a franchise item. It keeps the franchise title, and it
 * keeps the description with each run of line breaks collapsed to one space.
 */
package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

/**
 * \R matches any line-break sequence, and + joins consecutive ones, so "a\r\n\nb" becomes "a b".
 */
private val whitespaceKey = Regex("\\R+")

class PackageHeaderItem2(franchiseItem: FranchiseItem<FeedItem>, val featured: Boolean) :
    FeedPackageItem(ViewTypes.ViewType.GROUP_HEADER, false, true, false) {
    val title: String?
    val description: String?
    val franchiseItem: FranchiseItem<FeedItem>

    init {
        this.title = franchiseItem.title
        this.description = franchiseItem.description?.replace(whitespaceKey, " ")
        franchiseItem.sectionLink
        this.franchiseItem = franchiseItem
    }
}
