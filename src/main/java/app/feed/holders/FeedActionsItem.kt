/*
 * Package item that marks where the feed's actions row goes.
 */
package app.feed.holders

import app.feed.holders.ViewTypes.ViewType

class FeedActionsItem (val showActions:Boolean = false): FeedPackageItem(ViewType.FEED_ACTIONS, false, true, false)
