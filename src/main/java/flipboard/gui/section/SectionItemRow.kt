package flipboard.gui.section

import flipboard.model.Image
import flipboard.model.ValidImage

/**
 * Item row with type 1; index, promoted and openItem have no defaults and must always be given,
 * and secondaryAction stays null when there is no second action.
 */
class SectionItemRow(
        val title: String?,
        val subtitle: String?,
        val caption: String? = null,
        val image: Image? = null,
        val validImage: ValidImage? = null,
        val index: Int,
        val promoted: Boolean,
        val openItem: () -> Unit,
        val position: Int = 0,
        val count: Int = 0,
        val secondaryAction: (() -> Unit)? = null) : SectionRow(1)
