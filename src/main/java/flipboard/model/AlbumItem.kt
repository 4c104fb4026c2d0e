package flipboard.model

/**
 * A gallery of images; galleryUrl opens the whole album.
 */
class AlbumItem<T>(
    core: ItemCore<T>,
    author: AuthorCore,
    val title: String,
    val description: String?,
    val images: List<ValidImage>,
    galleryUrl: String
) : ValidClickableItem<T>(ValidItem.TYPE_ALBUM, core, galleryUrl, null), AuthorInterface by author
