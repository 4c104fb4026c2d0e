package flipboard.model

/**
 * A playable audio track; mediaUrl is the stream, postedBy the album or show it belongs to.
 */
class AudioItem<T>(
    core: ItemCore<T>,
    author: AuthorCore,
    audioURL: String,
    val title: String?,
    val artist: String?,
    albumTitle: String?,
    val description: String?,
    val albumArtImage: ValidImage?
) : ValidItem<T>(ValidItem.TYPE_AUDIO, core), AuthorInterface by author {
    val mediaUrl: String = audioURL
    val postedBy: String? = albumTitle
}
