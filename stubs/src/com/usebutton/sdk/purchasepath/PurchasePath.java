// Stand-in for the Button SDK's purchase path (com.usebutton.sdk.purchasepath.PurchasePath); the stand-in
// fetcher never returns one.
package com.usebutton.sdk.purchasepath;

import android.content.Context;

public class PurchasePath {
    public interface StartListener {
        void onComplete(Throwable error);
    }

    public void start(Context context, StartListener listener) {
        listener.onComplete(new IllegalStateException("Button SDK not available"));
    }
}
