package flipboard.gui.section

/**
 * A row that runs onClick when its action is chosen.
 */
class SectionActionItem(
    val title: String,
    val description: String?,
    val descriptionDrawableId: Int,
    val onClick: () -> Unit
) : SectionRow(1)
