package flipboard.model

/**
 * An item of a type this client does not know; it can still open its URL.
 */
class UnknownItem<T>(core: ItemCore<T>, sourceUrl: String) :
    ValidClickableItem<T>(ValidItem.TYPE_UNKNOWN, core, sourceUrl, null)
