/*
 * Feed row of type CURRENT_VIDEO_INFO that carries one video item.
 */
package app.ui

import flipboard.activities.VideoItemType
import flipboard.model.FeedItem
import flipboard.model.VideoItem

class CurrentVideoInfo(val videoItem: VideoItem<FeedItem>) : FeedRow(VideoItemType.CURRENT_VIDEO_INFO)
