package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A property delegate that initializes a read-only property
 * on its first access and keeps the computed value.
 *
 * @param initializer computes the value from the receiver and the property.
 */
internal class DeferredValue<in T, out V>(private val initializer: T.(KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    /**
     * A private marker object, so a null returned by the initializer is still stored and not
     * computed again.
     */
    private object Uninitialized

    private var value: Any? = Uninitialized

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        // Not synchronized: two threads reading for the first time together can both run the
        // initializer.
        if (value == Uninitialized) {
            value = kotlin.run { thisRef.initializer(property) }
        }
        return value as V
    }
}
