package flipboard.model

/**
 * A status post: text with the sections it links to, and maybe a URL it points at.
 */
class StatusItem<out T>(
    core: ItemCore<T>,
    val sourceUrl: String?,
    val text: String,
    val sectionLinks: List<ValidSectionLink>,
    authorCore: AuthorCore,
    val style: String?
) : ValidItem<T>(ValidItem.TYPE_STATUS, core), AuthorInterface by authorCore
