/*
 * Builds author section links from feed items, using a remote id based on the username or on the
 * user id. The three public link functions return the same result.
 */
package actions

import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidImage

object SectionLinkResolver {

    /**
     * %2F is a percent-encoded slash, so the id stays one path segment. A null username falls back
     * to userid in the user%2F form.
     */
    private fun buildAuthorPath(item: FeedItem): String = if (item.authorUsername != null) {
        "flipboard/username%2F" + item.authorUsername
    } else {
        "flipboard/user%2F" + item.userid
    }

    fun buildUserPath(userId: String): String = "flipboard/user%2F$userId"

    fun getAuthorSectionLink(item: FeedItem) = createAuthorSectionLink(item)
    fun retrieveAuthorSectionLink(item: FeedItem) = createAuthorSectionLink(item)

    /**
     * The title and description come from the item itself, and the image is converted only when
     * authorImage is non-null.
     */
    fun createAuthorSectionLink(item: FeedItem): ValidSectionLink = ValidSectionLink(
        remoteId = buildAuthorPath(item),
        type = "author",
        feedType = item.feedType,
        title = item.title,
        description = item.description,
        image = item.authorImage?.toValidImage(),
        service = item.service,
        isPrivate = item._private,
        authorName = item.authorDisplayName
    )
}
