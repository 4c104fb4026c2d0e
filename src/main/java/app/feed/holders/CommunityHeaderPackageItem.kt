package app.feed.holders

/**
 * Placeholder marker for package item data to display community header.
 */
class CommunityHeaderPackageItem : FeedPackageItem(ViewTypes.ViewType.FEED_HEADER_COMMUNITY, false, false, false), ItemMarker
