package app.property;

/**
 * FloatProperty is the Float specialization of Property; it unboxes the
 * value and passes it to the abstract primitive setter.
 */
public abstract class FloatProperty<T> extends Property<T, Float> {

    public FloatProperty(String name) {
        super(Float.class, name);
    }

    /**
     * A null value fails on unboxing before setFloatValue runs.
     */
    @Override
    public final void setValue(T obj, Float value) {
        setFloatValue(obj, value);
    }
    
    /**
     * Subclasses implement only this primitive setter.
     */
    public abstract void setFloatValue(T obj, float value);
}
