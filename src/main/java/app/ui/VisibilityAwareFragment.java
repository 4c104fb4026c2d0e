package app.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.util.FlipLog;

import visibility.VisibilityDispatcher;

/**
 * A fragment that can get notified when it is shown or hidden to user on screen.
 */
public abstract class VisibilityAwareFragment extends BaseFragment {
    /**
     * One logger is shared by every subclass; the per-instance tag below tells their lines apart.
     */
    private static final FlipLog log = FlipLog.getLogger("pages");
    private final String tag = getClass().getSimpleName();
    /**
     * Starts true so a fragment never given a visibility hint still reports on resume and pause.
     */
    private boolean userVisible = true;

    @Override
    public void onPause() {
        super.onPause();
        Fragment parentFragment = getParentFragment();
        // Reports only when this fragment and its parent are both visible to the user, so a hidden
        // page in a pager stays silent on lifecycle pauses.
        if (userVisible && (parentFragment == null || parentFragment.getUserVisibleHint())) {
            reportPaused(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment parentFragment = getParentFragment();
        if (userVisible && (parentFragment == null || parentFragment.getUserVisibleHint())) {
            reportResumed(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hint change before resume reports nothing; the next onResume reports it instead,
        // because userVisible is stored below.
        if (isResumed()) {
            if (isVisibleToUser) {
                reportResumed(false);
            } else {
                reportPaused(false);
            }
        }
        // Stored after reporting, so onPause and onResume later see the new hint.
        userVisible = isVisibleToUser;
    }

    /**
     * Called when the fragment's view is visible to user.
     *
     * @param isResuming whether the fragment is also coming to resume state which triggered this call
     */
    public void reportResumed(boolean isResuming) {
        log.d("> %s , isResuming: %s", tag, isResuming);
        View rootView = getView();
        // The view can be null before onCreateView or after onDestroyView; dispatch is then
        // skipped.
        if (rootView != null) {
            VisibilityDispatcher.dispatch(rootView, true);
        }
    }

    /**
     * Called when the fragment's view is no longer visible to user.
     *
     * @param isPausing whether the fragment is actually going to pause which triggered this call
     */
    public void reportPaused(boolean isPausing) {
        log.d("  %s < , isPausing: %s", tag, isPausing);
        View rootView = getView();
        if (rootView != null) {
            VisibilityDispatcher.dispatch(rootView, false);
        }
    }
}
