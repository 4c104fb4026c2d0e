// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard.Omid): activation is only
// remembered; no measurement is made.
package com.iab.omid.library.flipboard;

import android.content.Context;

public final class Omid {
    private static boolean active;

    private Omid() {
    }

    public static void activate(Context context) {
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
