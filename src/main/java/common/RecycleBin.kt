package common

/**
 * A pool of reusable objects, kept per key: [add] puts an object back (up to [maxPerKey] per key;
 * the rest are dropped), [obtain] hands one out again or returns null when none is pooled.
 * Objects hear when they enter and leave the pool, so they can reset themselves.
 */
class RecycleBin<K>(initialKeys: Int, private val maxPerKey: Int) {

    interface Recyclable {
        fun onRemoveFromBin(bin: RecycleBin<*>)

        fun onAddToBin(bin: RecycleBin<*>)
    }

    private val pools = HashMap<K, ArrayDeque<Recyclable>>(initialKeys)

    @Synchronized
    fun add(key: K, item: Recyclable) {
        val pool = pools.getOrPut(key) { ArrayDeque() }
        if (pool.size < maxPerKey) {
            item.onAddToBin(this)
            pool.addLast(item)
        }
    }

    @Synchronized
    fun <T : Recyclable> obtain(key: K, type: Class<T>): T? {
        val item = pools[key]?.removeLastOrNull() ?: return null
        item.onRemoveFromBin(this)
        return type.cast(item)
    }
}
