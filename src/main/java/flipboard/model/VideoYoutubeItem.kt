/*
 * Video item whose youtubeUrl serves as its sourceUrl; duration stays at VideoItem's null default.
 */
package flipboard.model

class VideoYoutubeItem<T>(
    core: ItemCore<T>,
    title: String,
    description: String?,
    image: ValidImage?,
    author: AuthorCore,
    youtubeUrl: String)
    : VideoItem<T>(core, youtubeUrl, title, description, image, author)
