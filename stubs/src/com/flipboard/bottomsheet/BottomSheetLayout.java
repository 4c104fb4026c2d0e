// Replacement for the bottom-sheet library's layout (com.flipboard.bottomsheet.BottomSheetLayout), written from its
// callers: a frame that shows one sheet view over its content, peeked or expanded, and tells its listeners when
// the sheet's state changes or the sheet is dismissed.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public class BottomSheetLayout extends FrameLayout {
    public enum State {
        HIDDEN, PREPARING, PEEKED, EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private final List<OnSheetStateChangeListener> stateChangeListeners = new ArrayList<>();
    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private ViewTransformer defaultViewTransformer;
    private ViewTransformer viewTransformer;
    private View sheetView;
    private State state = State.HIDDEN;
    private float peekSheetTranslation = -1f;
    private boolean shouldDimContentView = true;
    private Runnable dismissing;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getSheetView() {
        return sheetView;
    }

    public View getContentView() {
        return getChildCount() > 0 && getChildAt(0) != sheetView ? getChildAt(0) : null;
    }

    public State getState() {
        return state;
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public float getPeekSheetTranslation() {
        return peekSheetTranslation >= 0f ? peekSheetTranslation : getHeight() / 3f;
    }

    public void setDefaultViewTransformer(ViewTransformer defaultViewTransformer) {
        this.defaultViewTransformer = defaultViewTransformer;
    }

    /**
     * Stored only; nothing here reads it, since this layout draws no dim over the content, unlike
     * the library, which dims the content behind a showing sheet when this is set.
     */
    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateChangeListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateChangeListeners.remove(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null);
    }

    public void showWithSheetView(View sheetView, ViewTransformer viewTransformer) {
        if (state != State.HIDDEN) {
            removeSheet();
        }
        setState(State.PREPARING);
        this.sheetView = sheetView;
        this.viewTransformer = viewTransformer != null ? viewTransformer : defaultViewTransformer;
        ViewGroup.LayoutParams params = sheetView.getLayoutParams();
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                params != null ? params.height : LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        addView(sheetView, layoutParams);
        peekSheet();
    }

    /**
     * Sets the sheet's state at once, with no animation and no touch dragging, unlike the library,
     * which animates the sheet to its peek and lets the user drag it.
     */
    public void peekSheet() {
        if (sheetView == null) {
            return;
        }
        // A peek of 0 leaves the peeked state out: the sheet opens expanded.
        if (getPeekSheetTranslation() == 0f) {
            expandSheet();
            return;
        }
        transform(getPeekSheetTranslation());
        setState(State.PEEKED);
    }

    public void expandSheet() {
        if (sheetView == null) {
            return;
        }
        transform(getHeight());
        setState(State.EXPANDED);
    }

    /** Slides the sheet away: it stays this layout's sheet view until the slide ends, then it goes and the listeners hear. */
    public void dismissSheet() {
        if (state == State.HIDDEN || sheetView == null || dismissing != null) {
            return;
        }
        transform(0f);
        dismissing = this::removeSheet;
        postDelayed(dismissing, getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    private void removeSheet() {
        removeCallbacks(dismissing);
        dismissing = null;
        if (sheetView == null) {
            return;
        }
        removeView(sheetView);
        sheetView = null;
        viewTransformer = null;
        setState(State.HIDDEN);
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Laid out, the transformer places what it moves with the sheet again, as after each move.
        if (state == State.PEEKED) {
            transform(getPeekSheetTranslation());
        } else if (state == State.EXPANDED) {
            transform(getHeight());
        }
    }

    /**
     * Hands the translation to the transformer for the content view only: the sheet view itself is
     * never moved and getDimAlpha is never asked, unlike the library, which slides the sheet to
     * that translation and dims the content.
     */
    private void transform(float translation) {
        View contentView = getContentView();
        if (viewTransformer != null && contentView != null) {
            viewTransformer.transformView(translation, getHeight(), getPeekSheetTranslation(), this, contentView);
        }
    }

    private void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (OnSheetStateChangeListener listener : new ArrayList<>(stateChangeListeners)) {
            listener.onSheetStateChanged(newState);
        }
    }
}
