// Stand-in for the Helpshift support SDK's list helpers (com.helpshift.util.ListUtils).
package com.helpshift.util;

import java.util.Collection;

public final class ListUtils {
    private ListUtils() {
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
