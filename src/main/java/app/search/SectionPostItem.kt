/*
 * Pairs a section with a post item as a search list row with type code 9.
 */
package app.search

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.Section

class SectionPostItem(val section: Section, val postItem: PostItem<FeedItem>) : SearchListItem(9)
