/*
 * Sealed base of the video feed's rows, each tied to one view type.
 */
package app.ui

import flipboard.activities.VideoItemType

sealed class FeedRow(val type: VideoItemType)
