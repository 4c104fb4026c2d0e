package descriptor

import co.e0_2

/**
 * Combines a type with a boolean flag.
 */
internal class TypeWithFlag(val type: e0_2, val flag: Boolean)
