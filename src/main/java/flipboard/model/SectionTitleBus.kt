package flipboard.model

import app.rx.EventBus

/**
 * Tells when a section's title changes, so pagers that show section titles can redraw them.
 */
val sectionTitleBus = EventBus<TocSection>()
