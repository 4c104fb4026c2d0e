package descriptor

import kotlin.reflect.jvm.internal.impl.types.KotlinType

/**
 * Combines a type with a boolean flag.
 */
internal class TypeWithFlag(val type: KotlinType, val flag: Boolean)
