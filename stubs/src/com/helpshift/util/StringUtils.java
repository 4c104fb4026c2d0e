// Stand-in for the Helpshift support SDK's string helpers (com.helpshift.util.StringUtils).
package com.helpshift.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
