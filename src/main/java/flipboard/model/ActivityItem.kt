package flipboard.model

/**
 * Someone's activity (a flip, a like) on another item, which refersTo holds.
 */
class ActivityItem<T>(
    core: ItemCore<T>,
    authorCore: AuthorCore,
    val refersTo: ValidItem<T>
) : ValidItem<T>(ValidItem.TYPE_ACTIVITY, core), AuthorInterface by authorCore
