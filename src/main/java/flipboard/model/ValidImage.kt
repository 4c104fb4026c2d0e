package flipboard.model

/**
 * An image that has at least one usable URL; made by Image.toValidImage() or from a single URL.
 */
class ValidImage private constructor(
    val originalURL: String?,
    val smallURL: String?,
    val mediumURL: String?,
    val largeURL: String?,
    val xlargeURL: String?,
    val originalWidth: Int,
    val originalHeight: Int,
    val attribution: String?,
    val canSaveImage: Boolean,
    val dominantColors: IntArray,
    val canShowFullBleed: Boolean,
    val isStill: Boolean,
    val focus: Focus?,
    val noCrop: Boolean
) {
    private val sizes get() = listOf(smallURL, mediumURL, largeURL, xlargeURL)

    val largestAvailableUrl: String
        get() = sizes.lastOrNull { it != null } ?: originalURL ?: ""

    /** Big enough and croppable: a full page can show it edge to edge. */
    val isSuitableForFullPage: Boolean
        get() = canShowFullBleed && !noCrop && originalWidth > 0 && originalHeight > 0

    fun aspectRatio(): Float = if (originalHeight > 0) originalWidth.toFloat() / originalHeight else 0f

    /**
     * The smallest size that covers width x height pixels; with the screen's dpi the pixels are
     * first brought to the 160 dpi the sizes are measured in.
     */
    fun getBestFitUrl(width: Int, height: Int, xdpi: Float = BASE_DPI, ydpi: Float = BASE_DPI): String {
        val longest = maxOf(width * BASE_DPI / xdpi, height * BASE_DPI / ydpi)
        val wanted = when {
            longest <= Image.SMALL_MAX -> 0
            longest <= Image.MEDIUM_MAX -> 1
            longest <= Image.LARGE_MAX -> 2
            else -> 3
        }
        return sizes.drop(wanted).firstOrNull { it != null }
            ?: sizes.take(wanted).lastOrNull { it != null }
            ?: originalURL
            ?: ""
    }

    companion object {
        private const val BASE_DPI = 160f

        fun create(
            url: String? = null,
            smallURL: String? = null,
            mediumURL: String? = null,
            largeURL: String? = null,
            xlargeURL: String? = null,
            originalWidth: Int = 0,
            originalHeight: Int = 0,
            attribution: String? = null,
            canSaveImage: Boolean = true,
            dominantColors: IntArray = IntArray(0),
            canShowFullBleed: Boolean = false,
            isStill: Boolean = false,
            focus: Focus? = null,
            noCrop: Boolean = false
        ): ValidImage = ValidImage(
            url, smallURL, mediumURL, largeURL, xlargeURL, originalWidth, originalHeight, attribution,
            canSaveImage, dominantColors, canShowFullBleed, isStill, focus, noCrop
        )
    }
}
