/*
 * Holds one TocSection, fixed at construction, as a read-only property.
 */
package app.feed.section

import flipboard.model.TocSection

class TocSectionHolder(val tocSection: TocSection)
