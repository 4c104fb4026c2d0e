package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

/**
 * The condensed header of a nested package: its cover's title, description and author, with a follow
 * button for the author when showFollowButton is set.
 */
class PackageHeaderItem(coverItem: SectionCoverItem<FeedItem>, val showFollowButton: Boolean) :
    CoverPackageItem(ViewTypes.ViewType.PACKAGE_HEADER, coverItem) {
    val isAuthorVerified: Boolean = coverItem.legacyItem.verifiedType != null
}
