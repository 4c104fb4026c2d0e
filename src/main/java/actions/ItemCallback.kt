package actions

/**
 * Hears each item a walk over a list hands out.
 */
fun interface ItemCallback<T> {
    fun onResult(item: T)
}
