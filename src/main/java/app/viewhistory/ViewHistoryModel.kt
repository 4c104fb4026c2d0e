/*
 * Holds per-section tracking state in empty mutable maps, plus a fixed selected section id and a
 * disabled flag. The presenter reads these section settings through its model.
 */
package app.viewhistory

import actions.SectionSettings
import app.ui.SectionStateViewModel
import flipboard.gui.section.SectionTracker
import flipboard.service.Section

class ViewHistoryModel : SectionStateViewModel(), SectionSettings {
    override val sectionStyles: MutableMap<Section, SectionTracker> = mutableMapOf()
    override val selectedSectionId = "home_carousel"
    override val sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()
    override val sectionTitles: MutableMap<Section, String> = mutableMapOf()
    override var isEnabled = false
}
