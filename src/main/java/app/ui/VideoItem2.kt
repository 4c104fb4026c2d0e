/*
 * Feed row of the video item type that wraps one video entry.
 */
package app.ui

import flipboard.activities.VideoItemType
import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem

class VideoItem2(val videoItem: VideoUrlItem<FeedItem>) : FeedRow(VideoItemType.VIDEO_ITEM)
