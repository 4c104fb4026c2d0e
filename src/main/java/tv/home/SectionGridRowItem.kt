package tv.home

import flipboard.model.ValidSectionLink
import flipboard.tv.ContentAdapter

/**
 * Row holding a list of category section links.
 */
internal class SectionGridRowItem(val sectionLinks: List<ValidSectionLink>) : RowItem(ContentAdapter.Companion.RowType.SECTION_GRID_ROW)
