// Replacement for the bottom-sheet library's dismiss callback (com.flipboard.bottomsheet.OnSheetDismissedListener),
// written from its callers.
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
