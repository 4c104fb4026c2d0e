package flipboard.model

/**
 * A link to a section (a topic, a magazine, a profile) shown as an item of a feed.
 */
class SectionLinkItem<T>(
    core: ItemCore<T>,
    url: String,
    name: String,
    val sectionLink: ValidSectionLink,
    val feedType: String?,
    val image: ValidImage?,
    authorCore: AuthorCore,
    isEditorial: Boolean,
    followerCount: Int
) : ValidClickableItem<T>(ValidItem.TYPE_SECTION, core, url, null), AuthorInterface by authorCore {
    val title: String = name
    val remoteId: String get() = sectionLink.remoteId
    val isStoryboardSection: Boolean = isEditorial
    val followers: Int = followerCount
}
