/*
 * Forwards intent wrapping, event logging and availability checks to one static Delegate, with
 * fixed fallbacks while none is set: the intent comes back unchanged, events are dropped and
 * availability reports false.
 */
package app.support.api;

import android.app.PendingIntent;
import android.content.Context;

public final class DelegateHolder {
    /**
     * Shared by every caller; each method checks it for null before use.
     */
    private static Delegate delegate;

    public static PendingIntent wrapPendingIntent(Context context, PendingIntent intent) {
        return delegate != null ? delegate.wrapPendingIntent(context, intent) : intent;
    }

    public static void logEvent(String name, String data) {
        if (delegate != null) {
            delegate.logEvent(name, data);
        }
    }

    public static boolean isAvailable() {
        return delegate != null ? delegate.isAvailable() : false;
    }

    public interface Delegate {
        PendingIntent wrapPendingIntent(Context context, PendingIntent defaultIntent);

        void logEvent(String name, String data);

        boolean isAvailable();
    }
}
