package descriptor

import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptor

/**
 * Adds only isFlagged to what AnnotationDescriptor requires.
 */
interface Flagged : AnnotationDescriptor {
    fun isFlagged(): Boolean
}
