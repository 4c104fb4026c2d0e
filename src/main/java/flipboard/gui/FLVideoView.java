/*
 * Plays a video and reports taps, the playback percentage and buffering progress to callbacks.
 * start() posts a main-thread task that reports the percentage every 250 ms, but only when it
 * changes, and stops reposting once playback is no longer running. pause, stopPlayback and
 * detaching remove that task. Watch time is totalWatchedTime plus the open interval since
 * playStartedAt: start opens the interval, and pause, stopPlayback and completion close it. Once
 * updateVideoSize gives a size, onMeasure shrinks one side to keep the video's aspect ratio.
 */
package flipboard.gui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * The full-screen video player view: it reports taps, the playback percentage as it changes and
 * the buffering progress, counts the time spent playing, and fits the video into its space keeping
 * the video's aspect ratio.
 */
public class FLVideoView extends VideoView {

    public interface TapListener {
        void onTap();
    }

    public interface ProgressListener {
        void onProgress(int playbackPercent);
    }

    public interface BufferingUpdateCallback {
        void onBufferingUpdate(int percentage);
    }

    private static final long PROGRESS_INTERVAL_MS = 250;

    private final TapListener tapListener;
    private final ProgressListener progressListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BufferingUpdateCallback bufferingUpdateCallback;
    /**
     * Starts at -1 so the first computed percentage, 0 to 100, always differs from it and is
     * reported.
     */
    private int lastPercent = -1;
    private long totalWatchedTime;
    /**
     * -1 means no play interval is open; otherwise it holds the elapsedRealtime value at which
     * playing began.
     */
    private long playStartedAt = -1;
    private int videoWidth;
    private int videoHeight;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            int duration = getDuration();
            if (duration > 0) {
                // Multiplies in long so large positions cannot overflow; e.g. 30000 ms of 120000
                // gives 25.
                int percent = (int) (getCurrentPosition() * 100L / duration);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    progressListener.onProgress(percent);
                }
            }
            // Reposts only while playing, so after playback stops the task ends on its own until
            // start() posts it again.
            if (isPlaying()) {
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public FLVideoView(Context context, TapListener tapListener, ProgressListener progressListener) {
        super(context);
        this.tapListener = tapListener;
        this.progressListener = progressListener;
        // Installs the wrapping completion listener even when no caller sets one, so completion
        // always closes the open watch interval.
        setOnCompletionListener(null);
    }

    public void setBufferingUpdateCallback(BufferingUpdateCallback callback) {
        this.bufferingUpdateCallback = callback;
    }

    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(mp -> {
            // The callback field is read when each update arrives, so a callback set after
            // preparation still receives updates.
            mp.setOnBufferingUpdateListener((player, percent) -> {
                if (bufferingUpdateCallback != null) {
                    bufferingUpdateCallback.onBufferingUpdate(percent);
                }
            });
            if (listener != null) {
                listener.onPrepared(mp);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(mp -> {
            if (playStartedAt >= 0) {
                totalWatchedTime += SystemClock.elapsedRealtime() - playStartedAt;
                playStartedAt = -1;
            }
            if (listener != null) {
                listener.onCompletion(mp);
            }
        });
    }

    @Override
    public void start() {
        super.start();
        // Keeps the earlier start time if start() is called again without a pause, so the same
        // time is not counted twice.
        if (playStartedAt < 0) {
            playStartedAt = SystemClock.elapsedRealtime();
        }
        // Removes any queued run before posting, so at most one progress task is pending.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    @Override
    public void pause() {
        super.pause();
        stopCounting();
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        stopCounting();
    }

    private void stopCounting() {
        if (playStartedAt >= 0) {
            totalWatchedTime += SystemClock.elapsedRealtime() - playStartedAt;
            playStartedAt = -1;
        }
        handler.removeCallbacks(progressTask);
    }

    /** Milliseconds spent playing so far. */
    public long getTotalWatchedTime() {
        // Adds the still-open interval, so the value is current even while the video is playing.
        return totalWatchedTime + (playStartedAt >= 0 ? SystemClock.elapsedRealtime() - playStartedAt : 0);
    }

    /** Takes the video's size (the orientation is the screen's) and lays the view out again. */
    public void updateVideoSize(int width, int height, int orientation) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Compares the aspect ratios by cross-multiplying in long; e.g. a 1920x1080 video in a
        // 1080x1920 space gives 1920*1920 > 1080*1080, so height becomes 1080*1080/1920 = 607.
        if ((long) videoWidth * height > (long) width * videoHeight) {
            height = (int) ((long) width * videoHeight / videoWidth);
        } else {
            width = (int) ((long) height * videoWidth / videoHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, because the method always returns true, and each ACTION_UP
        // counts as a tap, including the end of a drag.
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            tapListener.onTap();
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending progress task so the handler stops calling into a view that has left
        // the window.
        handler.removeCallbacks(progressTask);
        super.onDetachedFromWindow();
    }
}
