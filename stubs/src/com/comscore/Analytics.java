// Stand-in for the comScore analytics SDK (com.comscore.Analytics): keeps the configuration, sends nothing.
package com.comscore;

import android.content.Context;

public final class Analytics {
    private static final Configuration configuration = new Configuration();

    private Analytics() {
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void start(Context context) {
    }

    public static void notifyHiddenEvent() {
    }
}
