package flipboard.gui.section

/**
 * A row that runs doAction when its action is chosen.
 */
class SectionActionItem(
    val actionName: String,
    val label: String?,
    val kind: Int,
    val doAction: () -> Unit
) : SectionRow(1)
