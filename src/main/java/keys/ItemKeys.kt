package keys

import flipboard.model.ValidItem

/** The keys that name an item outside the feed, e.g. in an intent. */
object ItemKeys {
    /** The item's id. */
    fun keyFor(item: ValidItem<*>): String = item.getId()
}
