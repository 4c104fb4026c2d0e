package flipboard.model

import zj.AdHistory

/**
 * Tells when a section's title changes, so pagers that show section titles can redraw them.
 */
val sectionTitleBus = AdHistory<TocSection>()
