/*
 * Models section list rows as three sealed variants, each holding its data plus a fixed integer
 * type code defined in the companion.
 */
package app.feed.section

import flipboard.model.Magazine
import flipboard.model.TocSection

sealed class SectionItem(val type: Int) {
    class TitleSection(val title: String) : SectionItem(TITLE)
    class MagazineSection(val magazine: Magazine) : SectionItem(MAGAZINE)
    class TocSectionItem(val tocSection: TocSection) : SectionItem(TOC_SECTION)

    companion object {
        const val TITLE = 0
        const val MAGAZINE = 1
        const val TOC_SECTION = 2
    }
}
