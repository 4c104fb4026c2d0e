package flipboard.model

/**
 * A page layout: where each item of a page goes, as fractions of the page, in portrait and in
 * landscape. types say what the layout is for; maxFrequency caps how often it is picked.
 */
class SectionPageTemplate(
    val name: String,
    val description: String? = null,
    val types: List<String> = emptyList(),
    val maxFrequency: Float = 0f,
    val allowOverlayLogo: Boolean = false,
    private val allowedAsFirstPage: Boolean = true,
    private val hasRightSideAd: Boolean = false,
    private val portraitAreas: List<Area>,
    private val landscapeAreas: List<Area> = portraitAreas
) {
    val numberOfItems: Int get() = portraitAreas.size

    fun getAreas(portrait: Boolean): List<Area> = if (portrait) portraitAreas else landscapeAreas

    /** A layout with an ad on its right side opens a section only where the section allows it. */
    fun isAllowedAsFirstPage(allowRightSideAd: Boolean): Boolean = allowedAsFirstPage && (!hasRightSideAd || allowRightSideAd)

    /**
     * The place of one item: x, y, width and height as fractions of the page, for each
     * orientation; fullBleed areas reach the page's edges.
     */
    class Area(
        private val portrait: FloatArray,
        private val landscape: FloatArray = portrait,
        val fullBleedPortrait: Boolean = false,
        val fullBleedLandscape: Boolean = false
    ) {
        private fun frame(isPortrait: Boolean) = if (isPortrait) portrait else landscape

        fun getX(isPortrait: Boolean): Float = frame(isPortrait)[0]

        fun getY(isPortrait: Boolean): Float = frame(isPortrait)[1]

        fun getWidth(isPortrait: Boolean): Float = frame(isPortrait)[2]

        fun getHeight(isPortrait: Boolean): Float = frame(isPortrait)[3]
    }
}
