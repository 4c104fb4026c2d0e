/*
 * Wraps a VideoView and sends each state change to subscribers of a PublishSubject. setVideoUrl
 * resets the per-video state and starts preparing; the prepared callback keeps the MediaPlayer,
 * applies the looping and volume set earlier, takes the video size if none was given, hooks the
 * buffering, info and seek listeners, and plays if both autoplay and the page are on. play and
 * pause run a watch clock and a ticker that reports percent progress while playing. onMeasure and
 * onLayout size the picture to the video's aspect ratio, fitted or cropped, and center it.
 */
package flipboard.gui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * A video on a page that can be flipped: plays when its page is active (and it may autoplay),
 * pauses when the page goes, loops if asked, and reports its state, watched time and progress.
 */
public class FLFlippableVideoView extends FrameLayout {

    /** The states the player goes through. */
    public enum PlaybackState {
        Preparing, Prepared, Buffering, Buffered, Playing, Paused, Stopped, Error
    }

    /** The same states, under the name some callers use. */
    public static final class VideoState {
        public static final PlaybackState Preparing = PlaybackState.Preparing;
        public static final PlaybackState Prepared = PlaybackState.Prepared;
        public static final PlaybackState Buffering = PlaybackState.Buffering;
        public static final PlaybackState Buffered = PlaybackState.Buffered;
        public static final PlaybackState Playing = PlaybackState.Playing;
        public static final PlaybackState Paused = PlaybackState.Paused;
        public static final PlaybackState Stopped = PlaybackState.Stopped;
        public static final PlaybackState Error = PlaybackState.Error;

        /**
         * Holds only constants, so it is never created.
         */
        private VideoState() {
        }
    }

    /** A change of state of the video. */
    public static final class VideoStateMessage {
        public final PlaybackState state;

        public VideoStateMessage(PlaybackState state) {
            this.state = state;
        }

        public PlaybackState getState() {
            return state;
        }
    }

    /** Hears how far the video has played, in percent, each time it moves on. */
    public interface DurationCallback {
        void onProgress(int percent);
    }

    /**
     * Time between progress reports; the seek listener also uses it as a position in milliseconds.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private final VideoView videoView;
    /**
     * Subscribers get only the states sent after they subscribe; the current state is not
     * replayed.
     */
    private final PublishSubject<VideoStateMessage> videoStates = PublishSubject.create();
    /**
     * Null until the video is prepared and again after a new URL, so setLooping and applyVolume
     * check it before use.
     */
    private MediaPlayer player;
    private boolean prepared;
    private boolean autoPlay;
    private boolean pageActive;
    private boolean looping;
    /**
     * Starts muted; the volume is applied once the player is prepared.
     */
    private boolean muted = true;
    private boolean cropToFit;
    private int loopCount;
    private int videoWidth;
    private int videoHeight;
    private long totalWatchedTime;
    /**
     * -1 while the clock is stopped; otherwise the elapsedRealtime when playing began.
     */
    private long playStartedAt = -1;
    /**
     * -1 so the first report, even at 0%, is sent.
     */
    private int lastPercent = -1;
    private DurationCallback durationCallback;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;

    /**
     * Reports, then posts itself again only while the VideoView is playing, so the chain ends on
     * the first run after a pause or the end.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            reportProgress();
            if (videoView.isPlaying()) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public FLFlippableVideoView(Context context) {
        this(context, null);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(mp -> {
            player = mp;
            prepared = true;
            mp.setLooping(looping);
            applyVolume();
            // A size the caller gave wins; the player's size is used only while either dimension
            // is zero.
            if (videoWidth == 0 || videoHeight == 0) {
                setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            }
            // Reads the field on each update, so a listener set after preparation still hears
            // them.
            mp.setOnBufferingUpdateListener((mediaPlayer, percent) -> {
                if (bufferingListener != null) {
                    bufferingListener.onBufferingUpdate(mediaPlayer, percent);
                }
            });
            mp.setOnInfoListener((mediaPlayer, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    emit(PlaybackState.Buffering);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    emit(PlaybackState.Buffered);
                }
                // Returning false marks the info as not handled.
                return false;
            });
            // restart() seeks to 0, so with looping on it also adds one loop here.
            mp.setOnSeekCompleteListener(mediaPlayer -> {
                // A looping player starts over without a completion; a jump back to the start
                // while playing counts as a new loop.
                if (looping && mediaPlayer.getCurrentPosition() < PROGRESS_INTERVAL_MS) {
                    loopCount++;
                }
            });
            // Prepared is sent before any autoplay, so subscribers see Prepared then Playing.
            emit(PlaybackState.Prepared);
            if (autoPlay && pageActive) {
                play();
            }
        });
        videoView.setOnCompletionListener(mp -> {
            stopWatchClock();
            // Reset so a replay reports progress from 0 again; 100 is sent here because the
            // ticker's last report may be lower, such as 99.
            lastPercent = -1;
            if (durationCallback != null) {
                durationCallback.onProgress(100);
            }
            emit(PlaybackState.Stopped);
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            stopWatchClock();
            emit(PlaybackState.Error);
            // Returning true tells VideoView the error is handled, so it does not go on to its own
            // handling.
            return true;
        });
    }

    private void emit(PlaybackState state) {
        videoStates.onNext(new VideoStateMessage(state));
    }

    public Observable<VideoStateMessage> getVideoStateObservable() {
        return videoStates;
    }

    /**
     * The watched time is not reset, so it keeps adding up across URLs; a null URL stops playback
     * and sends no state.
     */
    public void setVideoUrl(String url) {
        stopWatchClock();
        prepared = false;
        player = null;
        loopCount = 0;
        lastPercent = -1;
        if (url == null) {
            videoView.stopPlayback();
            return;
        }
        emit(PlaybackState.Preparing);
        videoView.setVideoURI(Uri.parse(url));
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The page holding the video became active (plays when autoplaying) or went away (pauses). */
    public void setPageActive(boolean active) {
        pageActive = active;
        // A page made active without autoplay is left as it is.
        if (active && autoPlay) {
            play();
        } else if (!active) {
            pause();
        }
    }

    /**
     * Starting the clock does nothing if it already runs; the ticker is removed before it is
     * posted so only one chain runs; Playing is sent on every call.
     */
    public void play() {
        videoView.start();
        startWatchClock();
        removeCallbacks(progressTicker);
        post(progressTicker);
        emit(PlaybackState.Playing);
    }

    public void pause() {
        // Paused is sent only if the video was playing; the clock stops either way.
        boolean wasPlaying = videoView.isPlaying();
        videoView.pause();
        stopWatchClock();
        if (wasPlaying) {
            emit(PlaybackState.Paused);
        }
    }

    public void resumePlayback() {
        play();
    }

    public void pausePlayback() {
        pause();
    }

    /** Plays again from the start. */
    public void restart() {
        videoView.seekTo(0);
        // Reset so the duration callback hears progress from the start again.
        lastPercent = -1;
        play();
    }

    public void seekTo(int positionMs) {
        videoView.seekTo(positionMs);
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        // Before preparation the value is only stored and is applied in the prepared callback.
        if (player != null) {
            player.setLooping(looping);
        }
    }

    /** How many times the video has started over since the count was reset. */
    public int getLoopCount() {
        return loopCount;
    }

    public void resetLoopCount() {
        loopCount = 0;
    }

    /** Milliseconds the video has played, over all plays. */
    public long getTotalWatchedTime() {
        // For example, 5000 ms banked and playing for the last 2000 ms gives 7000.
        return totalWatchedTime + (playStartedAt >= 0 ? SystemClock.elapsedRealtime() - playStartedAt : 0);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    private void applyVolume() {
        if (player != null) {
            float volume = muted ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    public void setDurationCallback(DurationCallback callback) {
        durationCallback = callback;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    public int getDuration() {
        // -1 before preparation, which reportProgress treats as no duration.
        return prepared ? videoView.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? videoView.getCurrentPosition() : 0;
    }

    /** The video's own size; the view keeps its aspect ratio. */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // Asks for a new measure so onMeasure uses the new ratio.
        requestLayout();
    }

    /** Crop the video to fill the view (true) or fit it inside (false). */
    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
        requestLayout();
    }

    /** The height the picture takes inside the view. */
    public int getScaledHeight() {
        // Valid only after the view is measured.
        return videoView.getMeasuredHeight();
    }

    private void startWatchClock() {
        // Guards against a second play restarting the clock and losing the time already running.
        if (playStartedAt < 0) {
            playStartedAt = SystemClock.elapsedRealtime();
        }
    }

    private void stopWatchClock() {
        if (playStartedAt >= 0) {
            totalWatchedTime += SystemClock.elapsedRealtime() - playStartedAt;
            playStartedAt = -1;
        }
    }

    private void reportProgress() {
        int duration = getDuration();
        if (durationCallback == null || duration <= 0) {
            return;
        }
        // Computed in long to avoid overflow on long videos; for example, 30000 ms of 120000 gives
        // 25, sent only when it changes.
        int percent = (int) (100L * getCurrentPosition() / duration);
        if (percent != lastPercent) {
            lastPercent = percent;
            durationCallback.onProgress(percent);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0 && width > 0) {
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                // With no height limit the frame takes the video's ratio: 1080 wide with a
                // 1920x1080 video gives 607.
                height = (int) ((long) width * videoHeight / videoWidth);
            }
            int pictureWidth = width;
            int pictureHeight = (int) ((long) width * videoHeight / videoWidth);
            // For a 1080x600 view and 1920x1080 video the picture is 607 high, too tall: fitting
            // uses 1066x600, cropping keeps 1080x607. For a 1080x1920 view, cropping uses
            // 3413x1920.
            boolean tooTall = pictureHeight > height && height > 0;
            if (tooTall != cropToFit) {
                // Fitting a tall picture (or cropping a wide one) is bounded by the height.
                pictureHeight = height;
                pictureWidth = (int) ((long) height * videoWidth / videoHeight);
            }
            videoView.measure(MeasureSpec.makeMeasureSpec(pictureWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(pictureHeight, MeasureSpec.EXACTLY));
            // The frame keeps the full size; the picture may be smaller (fit) or larger (crop).
            setMeasuredDimension(width, height);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // Centers the picture; when cropping the offsets go negative, so the overflow is split
        // between both sides, for example 3413 in 1080 starts at -1166.
        int childLeft = (width - videoView.getMeasuredWidth()) / 2;
        int childTop = (height - videoView.getMeasuredHeight()) / 2;
        videoView.layout(childLeft, childTop, childLeft + videoView.getMeasuredWidth(), childTop + videoView.getMeasuredHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the ticker from posting after detach and banks the watched time.
        removeCallbacks(progressTicker);
        stopWatchClock();
        super.onDetachedFromWindow();
    }
}
