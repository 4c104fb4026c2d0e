/*
 * Carries a customized item's rendering hints: size, numbering, style, autoplay, multipage span,
 * overlay and gallery layout lists, gallery text, and click-out button labels and URLs. Only
 * overlays and galleryLayout are var, so only they can be reassigned after construction.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName
import base.Subscription

class CustomizationsRenderHints(
    val size: Size?,
    val numbered: Boolean = false,
    val style: String?,
    val autoplayWithoutSound: Boolean = true,
    val multipageSpan: Int,
    var overlays: List<OverlayCustomizations>?,
    val galleryLayoutBoxIndex: Int,
    val galleryTitle: String?,
    val galleryId: String?,
    var galleryLayout: List<GalleryCustomizations>?,
    val galleryDescription: String?,
    val galleryClickOutButtonText: String?,
    val galleryClickOutButtonURL: String?,
    val clickOutButtonText: String?,
    val clickOutButtonURL: String?,
    val prefersNeutralBackgroundColor: Boolean = false) : Subscription() {

    /**
     * Gson maps the lowercase JSON strings small, medium and large onto these constants.
     */
    enum class Size {
        @SerializedName("small")
        Small,
        @SerializedName("medium")
        Medium,
        @SerializedName("large")
        Large
    }

    companion object {
        const val STYLE_INTRO: String = "intro"
    }
}
