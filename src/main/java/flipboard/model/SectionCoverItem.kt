package flipboard.model

/**
 * The cover of a section (a magazine or a storyboard) at the head of its feed.
 */
class SectionCoverItem<T>(
    core: ItemCore<T>,
    remoteId: String,
    val title: String,
    val image: ValidImage?,
    val imageAttribution: String?,
    val description: String?,
    authorCore: AuthorCore
) : ValidItem<T>(ValidItem.TYPE_SECTION_COVER, core), AuthorInterface by authorCore {
    val sectionId: String = remoteId
}
