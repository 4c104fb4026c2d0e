// Stand-in for Microsoft App Center (com.microsoft.appcenter.AppCenter): starting it only records the
// services asked for; nothing is uploaded.
package com.microsoft.appcenter;

import android.app.Application;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AppCenter {
    private static final List<Class<?>> startedServices = new ArrayList<>();

    private AppCenter() {
    }

    @SafeVarargs
    public static void start(Application application, String appSecret, Class<?>... services) {
        startedServices.addAll(Arrays.asList(services));
    }

    public static boolean isConfigured() {
        return !startedServices.isEmpty();
    }
}
