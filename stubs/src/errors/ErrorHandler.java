// Stand-in for an outside SDK's crash guard (used by reflect.Reflection): an owner whose code threw
// is reported here and from then on counts as disabled, so its calls give up at once.
package errors;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ErrorHandler {
    private static final Set<Object> disabled = Collections.synchronizedSet(new HashSet<>());

    private ErrorHandler() {
    }

    public static boolean isDisabled(Object owner) {
        return disabled.contains(owner);
    }

    public static void report(Throwable throwable, Object owner) {
        disabled.add(owner);
    }
}
