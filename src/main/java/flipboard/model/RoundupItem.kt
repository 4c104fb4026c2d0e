package flipboard.model

/**
 * A post that gathers similar stories under it.
 */
class RoundupItem<T>(
    core: ItemCore<T>,
    link: String,
    authorCore: AuthorCore,
    postItemCore: PostItemCore<T>
) : PostItem<T>(core, link, authorCore, postItemCore)
