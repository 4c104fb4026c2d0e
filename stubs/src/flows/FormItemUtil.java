// Stand-in for the Helpshift support SDK's form item helper.
package flows;

import java.util.List;

public final class FormItemUtil {
    private FormItemUtil() {
    }

    /** Drops missing items from the list. */
    public static void prepareItems(List<FormItem> items) {
        if (items != null) {
            while (items.remove(null)) {
                // removes every null entry
            }
        }
    }
}
