package flipboard.model

/**
 * The author of an item: a name, a link to the author's section and an avatar.
 */
interface AuthorInterface {
    val authorDisplayName: String?
    val authorSectionLink: ValidSectionLink?
    val authorImage: ValidImage?
    val authorId: String?
}
