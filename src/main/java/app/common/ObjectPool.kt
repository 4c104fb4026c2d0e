package app.common

/**
 * Keeps the most recently added objects, up to [capacity] of them.
 */
class ObjectPool(private val capacity: Int) {
  val items: ArrayList<Any> = ArrayList(capacity + 1)

  @Synchronized
  fun recycle(reusable: Any) {
    // Adding before trimming is why the list is sized capacity + 1; the oldest item is dropped
    // first.
    items.add(reusable)
    if (items.size > capacity) {
      items.removeAt(0)
    }
  }
}
