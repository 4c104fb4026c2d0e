package app.common

/**
 * Keeps the most recently added objects, up to [capacity] of them. Objects may also be kept under
 * a key (such as their class), up to [capacity] for each key, and taken again by that key.
 */
class ObjectPool<K : Any>(private val capacity: Int) {
  val items: ArrayList<Any> = ArrayList(capacity + 1)
  private var keyedItems = HashMap<K, ArrayList<Any>>()

  /** A pool for about [expectedKeys] keys that keeps up to [capacityPerKey] objects of each. */
  constructor(expectedKeys: Int, capacityPerKey: Int) : this(capacityPerKey) {
    keyedItems = HashMap(expectedKeys)
  }

  /** The kept objects, oldest first. */
  val objects: MutableList<Any>
    get() = items

  @Synchronized
  fun recycle(reusable: Any) {
    // Adding before trimming is why the list is sized capacity + 1; the oldest item is dropped
    // first.
    items.add(reusable)
    if (items.size > capacity) {
      items.removeAt(0)
    }
  }

  /** Takes an object kept under the key, or null when there is none. */
  @Synchronized
  fun <T> acquire(key: K, type: Class<T>): T? {
    val kept = keyedItems[key]
    return if (kept.isNullOrEmpty()) null else type.cast(kept.removeAt(kept.size - 1))
  }

  /** Keeps the object under the key for a later [acquire], unless the key already holds [capacity]. */
  @Synchronized
  fun release(key: K, reusable: Any) {
    val kept = keyedItems.getOrPut(key) { ArrayList(capacity) }
    if (kept.size < capacity) {
      kept.add(reusable)
    }
  }
}
