/*
 * The Integer form of Property, in which the boxed setter hands its value to the primitive
 * setIntValue.
 */
package app.property;

/**
 * IntProperty is the Integer specialization of Property.
 */
public abstract class IntProperty<T> extends Property<T, Integer> {

    public IntProperty(String name) {
        super(Integer.class, name);
    }

    @Override
    public final void setValue(T obj, Integer value) {
        // Unboxing throws NullPointerException when value is null.
        setIntValue(obj, value);
    }

    public abstract void setIntValue(T obj, int value);

}
