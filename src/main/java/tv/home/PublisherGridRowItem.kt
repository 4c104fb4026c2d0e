/*
 * Row model for a publisher grid row, holding its section links.
 */
package tv.home

import flipboard.model.ValidSectionLink
import flipboard.tv.ContentAdapter

internal class PublisherGridRowItem(val sectionLinks: List<ValidSectionLink>) : RowItem(ContentAdapter.Companion.RowType.PUBLISHER_GRID_ROW)
