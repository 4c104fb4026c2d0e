/*
 * Immutable pair of two strings; the constructor accepts null for either.
 */
package actions;

/**
 * A key-value pair.
 */
public class KeyValue {

    public final String key;

    public final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

}
