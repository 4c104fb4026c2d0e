package app.feed.holders

/**
 * Base class for all items representing a package in a section - some combination of a view type and item.
 */
abstract class FeedPackageItem(val type: ViewTypes.ViewType, val showDivider: Boolean, val showTitle: Boolean, val showSubtitle: Boolean)
