package flipboard.gui.section

/**
 * Action row with type 0; doAction defaults to a no-op so a row can be shown without a handler.
 */
class SectionActionRow(
        val title: String?,
        val subtitle: String? = null,
        val doAction: () -> Unit = {}) : SectionRow(0)
