package flipboard.model

/**
 * A single image; title is its caption or excerpt.
 */
class ImageItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val image: ValidImage,
    excerpt: String?,
    authorCore: AuthorCore,
    adMetrics: ValidAdMetrics?
) : ValidClickableItem<T>(ValidItem.TYPE_IMAGE, core, sourceUrl, adMetrics), AuthorInterface by authorCore {
    val title: String? = excerpt
}
