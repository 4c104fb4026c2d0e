/*
 * Tells a listener when a visible period starts and, on the switch to hidden, how many
 * milliseconds of elapsedRealtime that period lasted.
 */
package actions;

import android.os.SystemClock;

import ads.AdImpressionTarget;

/**
 * Tracks amount of time a view is shown.
 */
public class ElapsedTimer implements AdImpressionTarget {

    public interface TimerListener {
        public void onStopped(long elapsed);
        public void onStarted();
    }

    private final TimerListener listener;

    private boolean active = false;
    private long startTime = 0L;

    public ElapsedTimer(TimerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean setVisible(boolean visible) {
        // Only changes of state count: repeated visible or hidden calls neither restart the clock
        // nor report again.
        if (!active && visible) {
            startTime = SystemClock.elapsedRealtime();
            listener.onStarted();
        } else if (active && !visible) {
            long now = SystemClock.elapsedRealtime();
            listener.onStopped(now - startTime);
            startTime = 0L;
        }
        active = visible;
        return visible;
    }
}
