// Replacement for the bottom-sheet library's base transformer (com.flipboard.bottomsheet.BaseViewTransformer),
// written from its callers: dims the content up to 0.7 as the sheet rises above its peek.
package com.flipboard.bottomsheet;

import android.view.View;

public abstract class BaseViewTransformer implements ViewTransformer {
    public static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        float progress = translation / maxTranslation;
        return Math.max(0f, Math.min(progress, 1f)) * MAX_DIM_ALPHA;
    }
}
