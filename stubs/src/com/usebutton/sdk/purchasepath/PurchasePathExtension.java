// Stand-in for the Button SDK's purchase-path fetcher (com.usebutton.sdk.purchasepath.PurchasePathExtension):
// no path is ever found, so callers open the link themselves.
package com.usebutton.sdk.purchasepath;

public class PurchasePathExtension {
    public interface PurchasePathListener {
        void onComplete(PurchasePath purchasePath, Throwable error);
    }

    public void fetch(PurchasePathRequest request, PurchasePathListener listener) {
        listener.onComplete(null, null);
    }
}
