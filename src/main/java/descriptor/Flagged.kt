package descriptor

/**
 * Adds only isFlagged to what mm.c_2 requires.
 */
interface Flagged : mm.c_2 {
    fun isFlagged(): Boolean
}
