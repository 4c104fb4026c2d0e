/*
 * Sealed section actions: either a boolean flag applied to a section, or an index.
 */
package ads

import flipboard.service.Section

internal sealed class SectionAction {

    class SectionFlagAction(val section: Section, val flag: Boolean) : SectionAction()

    class IndexAction(val index: Int) : SectionAction()
}
