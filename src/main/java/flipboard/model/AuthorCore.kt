/*
 * A plain holder of an author's fields: each AuthorInterface property returns its constructor
 * argument, so items can delegate to it with by.
 */
package flipboard.model

class AuthorCore(
    val name: String? = null,
    val link: ValidSectionLink? = null,
    val image: ValidImage? = null,
    val id: String? = null
) : AuthorInterface {
    override val authorDisplayName: String? get() = name
    override val authorSectionLink: ValidSectionLink? get() = link
    override val authorImage: ValidImage? get() = image
    override val authorId: String? get() = id
}
