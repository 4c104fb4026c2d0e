/*
 * Profile feed header marker with divider, title and subtitle off.
 */
package app.feed.holders

class ProfileHeaderItem : FeedPackageItem(ViewTypes.ViewType.FEED_HEADER_PROFILE, false, false, false), ItemMarker
