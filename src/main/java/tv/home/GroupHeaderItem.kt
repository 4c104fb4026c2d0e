/*
 * Row model for a group header, holding its title and an optional section link.
 */
package tv.home

import flipboard.model.ValidSectionLink
import flipboard.tv.ContentAdapter

internal class GroupHeaderItem(val title: String, val sectionLink: ValidSectionLink? = null) : RowItem(ContentAdapter.Companion.RowType.GROUP_HEADER)
