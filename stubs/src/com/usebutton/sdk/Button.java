// Stand-in for the Button commerce-link SDK (com.usebutton.sdk.Button): no network; configuring reports
// the SDK as not available, and the user identifier is kept.
package com.usebutton.sdk;

import android.content.Context;
import com.usebutton.sdk.purchasepath.PurchasePathExtension;
import com.usebutton.sdk.user.UserManager;

public final class Button {
    private static final UserManager user = new UserManager();
    private static final PurchasePathExtension purchasePath = new PurchasePathExtension();

    private Button() {
    }

    public interface ConfigureListener {
        void onResult(Throwable error);
    }

    public static void configure(Context context, String applicationId, ConfigureListener listener) {
        if (listener != null) {
            listener.onResult(new IllegalStateException("Button SDK not available"));
        }
    }

    public static UserManager user() {
        return user;
    }

    public static PurchasePathExtension purchasePath() {
        return purchasePath;
    }

    public static void clearAllData() {
        user.setIdentifier(null);
    }
}
