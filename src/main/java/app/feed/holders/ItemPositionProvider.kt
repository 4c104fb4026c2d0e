package app.feed.holders

/**
 * A holder that knows the feed position of the item it shows.
 */
interface ItemPositionProvider {
    fun getItemPosition(): Int
}
