/*
 * Row model for a carousel, holding its video items, its section id and its row type.
 */
package tv.home

import flipboard.model.FeedItem
import flipboard.model.VideoItem
import flipboard.tv.ContentAdapter

internal class CarouselItem(val items: List<VideoItem<FeedItem>>, val sectionId:String, viewType: ContentAdapter.Companion.RowType) : RowItem(viewType)
