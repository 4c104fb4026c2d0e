// Replacement for the bottom-sheet library's sheet transformer (com.flipboard.bottomsheet.ViewTransformer), written
// from its callers: it moves the views behind the sheet as the sheet slides, and gives the dim of the content.
package com.flipboard.bottomsheet;

import android.view.View;

public interface ViewTransformer {
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
