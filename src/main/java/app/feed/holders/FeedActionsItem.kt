package app.feed.holders

import app.feed.holders.PackageAdapter.ItemTypes.ViewType

/**
 * Action row for a feed; showActions defaults to false and it is never tracked.
 */
class FeedActionsItem (val showActions:Boolean = false): PackageItem(ViewType.FEED_ACTIONS, false, isUnselectable = true, canTrack = false)
