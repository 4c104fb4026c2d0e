// Stand-in for App Center's crash service (com.microsoft.appcenter.crashes.Crashes): keeps the listener;
// no crash is sent anywhere.
package com.microsoft.appcenter.crashes;

public final class Crashes {
    private static CrashesListener listener;

    private Crashes() {
    }

    public static void setListener(CrashesListener crashesListener) {
        listener = crashesListener;
    }

    static CrashesListener getListener() {
        return listener;
    }
}
