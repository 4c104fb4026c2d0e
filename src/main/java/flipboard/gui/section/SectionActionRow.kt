package flipboard.gui.section

/**
 * Action row with type 0; onClick defaults to a no-op so a row can be shown without a handler.
 */
class SectionActionRow(
        val title: String?,
        val description: String? = null,
        val onClick: () -> Unit = {}) : SectionRow(0)
