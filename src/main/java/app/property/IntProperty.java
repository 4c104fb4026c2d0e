package app.property;

/**
 * IntProperty is the Integer specialization of Property.
 */
public abstract class IntProperty<T> extends Property<T, Integer> {

    /**
     * Fixes the value type to Integer, so callers pass only the name.
     */
    public IntProperty(String name) {
        super(Integer.class, name);
    }

    @Override
    public final void setValue(T obj, Integer value) {
        // Re-dispatches to this same method with a freshly boxed value.
        setValue(obj, Integer.valueOf(value.intValue()));
    }

}
