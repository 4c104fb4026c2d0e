package flipboard.util

/**
 * Gives memory back when the app goes to the background.
 */
object MemoryUtil {
    /** Drops the images held in memory; they are read again from disk or the network. */
    @JvmStatic
    fun trim() {
        ImageLoader.clearMemoryCache()
    }
}
