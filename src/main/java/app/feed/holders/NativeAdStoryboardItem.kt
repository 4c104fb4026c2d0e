package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.Image

/**
 * A native ad shown as a storyboard card: the item it refers to, drawn over the ad's tile image.
 */
class NativeAdStoryboardItem(val refersToItem: FeedItem, val tileImage: Image?) :
    FeedPackageItem(ViewTypes.ViewType.AD_STORYBOARD, false, true, true)
