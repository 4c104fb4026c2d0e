/*
 * Wraps a section cover item as a feed header package item, adding header and footer visibility
 * flags.
 */
package app.feed.holders

import app.feed.holders.ViewTypes.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class CoverPackage(coverItem: SectionCoverItem<FeedItem>, val isShowHeader: Boolean, val isShowFooter: Boolean) : CoverPackageItem(ViewType.FEED_HEADER_PACKAGE, coverItem)
