package http2

/**
 * HTTP/2 settings: up to ten values indexed by setting id, plus a bitmask of the ids that are set.
 */
public class Settings2 {
    /** Bit i is set once the value at index i has been assigned. */
    private var assignedMask = 0

    private val values: IntArray = IntArray(HTTP_2_SETTINGS_COUNT_LIMIT)

    public fun valueAt(i: Int): Int {
        return values[i]
    }

    /** Returns the push value, or -1 if unknown.  */
    public fun enablePush(): Int {
        // Bit 1 of the mask tracks index 1, so -1 is returned until a push value has been
        // assigned.
        return if (assignedMask and 2 != 0) values[1] else -1
    }

    public fun initialWindowSize(): Int {
        // Bit 128 is index 7, matching INITIAL_WINDOW_SIZE; falls back to 65535 when unset.
        return if (assignedMask and 128 != 0) values[INITIAL_WINDOW_SIZE] else DEFAULT_INITIAL_WINDOW_SIZE
    }

    public fun maxConcurrentStreams(): Int {
        // Bit 16 is index 4; an unset limit is treated as unbounded.
        return if (assignedMask and 16 != 0) values[MAX_CONCURRENT_STREAMS] else Integer.MAX_VALUE
    }

    public fun maxFrameSize(defaultValue: Int): Int {
        return if (assignedMask and 32 != 0) values[MAX_FRAME_SIZE] else defaultValue
    }

    public fun isSet(id: Int): Boolean {
        // Ids of 32 or more wrap in the shift, but set() only ever marks ids 0 to 9.
        return (1 shl id) and assignedMask != 0
    }

    public fun merge(other: Settings2) {
        for (i in 0 until HTTP_2_SETTINGS_COUNT_LIMIT) {
            // Only ids assigned in other overwrite this; values unset there are kept.
            if (other.isSet(i)) set(i, other.valueAt(i))
        }
    }

    public operator fun set(id: Int, value: Int): Settings2 {
        // Out-of-range ids are ignored rather than thrown, so unknown settings leave the mask
        // unchanged.
        if (id < 0 || id >= values.size) {
            return this // Discard unknown settings.
        }
        assignedMask = assignedMask or (1 shl id)
        values[id] = value
        return this
    }

    /** Returns the number of values assigned.  */
    public fun size(): Int {
        return Integer.bitCount(assignedMask)
    }

    public companion object Initializer {
        public const val INITIAL_WINDOW_SIZE:      Int = 7
        public const val MAX_CONCURRENT_STREAMS:   Int = 4
        public const val DEFAULT_INITIAL_WINDOW_SIZE: Int = 65535
        private const val HTTP_2_SETTINGS_COUNT_LIMIT = 10
        /** Index of the maximum frame payload size.  */
        private const val MAX_FRAME_SIZE              = 5
    }
}
