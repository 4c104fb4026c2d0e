// Stand-in for the Helpshift support SDK's install-argument checks (com.helpshift.util.HSPattern).
package com.helpshift.util;

import java.util.regex.Pattern;

public final class HSPattern {
    private static final Pattern DOMAIN = Pattern.compile("^[\\w.-]+\\.[a-zA-Z]{2,}$");
    private static final Pattern API_KEY = Pattern.compile("^[\\w-]+$");

    private HSPattern() {
    }

    public static boolean checkDomain(String domain) {
        return domain != null && DOMAIN.matcher(domain.trim()).matches();
    }

    public static boolean checkApiKey(String apiKey) {
        return apiKey != null && API_KEY.matcher(apiKey.trim()).matches();
    }
}
