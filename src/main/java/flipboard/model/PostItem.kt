package flipboard.model

/**
 * An article; ampUrl is the AMP version of the link when the item has one.
 */
open class PostItem<T>(
    core: ItemCore<T>,
    link: String,
    authorCore: AuthorCore,
    val postItemCore: PostItemCore<T>
) : ValidClickableItem<T>(ValidItem.TYPE_POST, core, link, null), AuthorInterface by authorCore {
    val title: String get() = postItemCore.title
    val excerpt: String? get() = postItemCore.excerpt
    val ampUrl: String? get() = postItemCore.link
    val images: List<ValidImage>? get() = postItemCore.images
    val videos: List<VideoItem<T>>? get() = postItemCore.videos
}
