/*
 * Feed row that marks the end of the video list and carries no data.
 */
package app.ui

import flipboard.activities.VideoItemType

class NoMoreVideosItem : FeedRow(VideoItemType.NO_MORE_VIDEOS)
