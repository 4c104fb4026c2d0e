/*
 * Abstract video base: calls ValidClickableItem with "video", core and sourceUrl, and delegates
 * AuthorInterface to author.
 */
package flipboard.model

abstract class VideoItem<T>(
    core: ItemCore<T>, sourceUrl: String, val title: String,
    val description: String?, val image: ValidImage?, val author: AuthorCore,
    val duration: Long? = null) : ValidClickableItem<T>("video", core, sourceUrl, null), AuthorInterface by author
