package edittext;

/**
 * Judges the text of an FLEditText: whether it is acceptable. [strict] is set when the user is
 * done (e.g. submitting), unset while typing.
 */
public interface EditTextListener {

    default boolean validate(CharSequence text, boolean strict) {
        return true;
    }
}
