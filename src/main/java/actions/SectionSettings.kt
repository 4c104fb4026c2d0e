package actions

import flipboard.gui.section.SectionTracker
import flipboard.service.Section

/**
 * Per-section flags, styles and titles keyed by Section, plus the selected section id.
 */
interface SectionSettings {
    var isEnabled: Boolean

    val sectionFlags: Map<Section, Boolean>

    val sectionStyles: Map<Section, SectionTracker>

    val sectionTitles: Map<Section, String>

    fun getSelectedSectionId(): String

}
