/*
 * Contract for holding per-Section flags, styles and titles, an on/off switch and the selected
 * section's id.
 */
package actions

import flipboard.gui.section.SectionTracker
import flipboard.service.Section

interface SectionSettings {
    var isEnabled: Boolean

    val sectionFlags: MutableMap<Section, Boolean>

    val sectionStyles: MutableMap<Section, SectionTracker>

    val sectionTitles: MutableMap<Section, String>

    val selectedSectionId: String

}
