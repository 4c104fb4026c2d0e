package flipboard.model

/**
 * The article part of a post: its title, excerpt, AMP link, images and inline videos.
 */
class PostItemCore<out T>(
    val title: String,
    val excerpt: String?,
    val link: String?,
    val images: List<ValidImage>?,
    val videos: List<VideoItem<@UnsafeVariance T>>?
)
