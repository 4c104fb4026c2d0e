package flipboard.gui.section

import flipboard.model.Image
import flipboard.model.ValidImage

/**
 * Item row with type 1; onClick must always be given, and actionOnClick stays null when there is
 * no second action.
 */
class SectionItemRow(
        val title: String?,
        val description: String?,
        val caption: String? = null,
        val image: Image? = null,
        val validImage: ValidImage? = null,
        val index: Int = 0,
        val promoted: Boolean = false,
        val onClick: () -> Unit,
        val position: Int = 0,
        val count: Int = 0,
        val actionOnClick: (() -> Unit)? = null,
        val service: String? = null,
        val icon: Int = 0,
        val isClickable: Boolean = false,
        val actionDrawableId: Int = 0,
        val actionDrawableTint: Int = 0) : SectionRow(1)
