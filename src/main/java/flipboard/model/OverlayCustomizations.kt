package flipboard.model

import base.Subscription

/**
 * Something laid over one page of a multi-page item: an image or a styled text, with where it
 * sits and where a tap on it goes.
 */
class OverlayCustomizations(
    val targetMultipageIndex: Int = 0,
    val image: Image? = null,
    val text: String? = null,
    val fontType: String? = null,
    val fontWeight: String? = null,
    val fontSize: Float = 0f,
    val lineHeightMultiple: Float = 1f,
    val verticalAlignment: String? = null,
    val horizontalAlignment: String? = null,
    val leftInset: Float = 0f,
    val rightInset: Float = 0f,
    val topInset: Float = 0f,
    val bottomInset: Float = 0f,
    val imageMaxWidth: Float = 0f,
    val imageMaxHeight: Float = 0f,
    val clickOutURL: String? = null
) : Subscription()
