/*
 * A row holding only a title, always typed as HEADER.
 */
package app.ui

import flipboard.activities.VideoItemType

class HeaderRow(val title: String) : FeedRow(VideoItemType.HEADER)
