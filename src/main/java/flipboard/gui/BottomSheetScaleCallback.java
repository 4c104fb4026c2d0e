/*
 * Shrinks and lifts the view behind a bottom sheet as the sheet rises, and dims the sheet's
 * backdrop while the sheet is between rest positions. On tablet mode nothing is changed.
 */
package flipboard.gui;

import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.flipboard.bottomsheet.BaseViewTransformer;
import com.flipboard.bottomsheet.BottomSheetLayout;

import app.resources.R;

import flipboard.service.FlipboardManager;


import app.common.ViewUtils;

public class BottomSheetScaleCallback extends BaseViewTransformer {
    @Override
    public void transformView(float frameHeight, float translationX, float totalHeight, BottomSheetLayout parent, final View parentChild) {
        if (!FlipboardManager.getSharedInstance().isTabletMode()) {
            float fraction = frameHeight / totalHeight;
            if (fraction > 1.0f) {
                fraction = 1.0f;
            }
            // Scale falls linearly from 1 with the sheet closed to 0.9 once the sheet covers the
            // full height; fraction 0.5 gives 0.95.
            float scale = 1.0f - fraction + (0.9f * fraction);
            parentChild.setScaleX(scale);
            parentChild.setScaleY(scale);
            // At rest (closed or exactly parent height) the dim is cleared and layer type 0 is
            // set; while moving, layer type 2 is used.
            if (frameHeight == 0.0f || frameHeight == parent.getHeight()) {
                parent.setBackgroundColor(Color.TRANSPARENT);
                ViewUtils.setLayerType(parentChild, 0);
            } else {
                parent.setBackgroundColor(ContextCompat.getColor(parentChild.getContext(), R.color.bottom_sheet_dim));
                ViewUtils.setLayerType(parentChild, 2);
            }
            // With the default centre pivot, scaling moves the top edge down by h*(1-scale)/2,
            // which the first term undoes; the second adds up to 20dp downward. For h=1000 and
            // fraction 1: -50 + 20*density.
            parentChild.setTranslationY(((-parentChild.getHeight()) * (1.0f - scale)) / 2.0f + (20.0f * fraction * parentChild.getContext().getResources().getDisplayMetrics().density));
        }
    }
}
