package app.property;

/**
 * Property is a named attribute of a Java object. Provides a generic
 * way to get and set values on objects in a type safe manner.
 * 
 * <br><br>
 * 
 * The default implementation of setValue throws UnsupportedOperationException
 * to indicate the Property is read-only, so only getValue is abstract,
 * which must be implemented
 * 
 * @param <T> object type of this Property
 * @param <V> value type of this Property
 */
public abstract class Property<T, V> {
    
    private final String name;
    
    /**
     * Only the name is stored; setValue and getValue act on the object passed in each call.
     */
    public Property(Class<V> type, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    /**
     * Set the value of property on a Java object instance.
     */
    public void setValue(T obj, V value) {
        // Writable subclasses must override this, or every write fails with the property name in
        // the message.
        throw new UnsupportedOperationException("Property " + getName() + " is read-only");
    }
    
    /**
     * Get the value of this property living on a Java object instance.
     * 
     * @return value 
     */
    public abstract V getValue(T obj);

}
