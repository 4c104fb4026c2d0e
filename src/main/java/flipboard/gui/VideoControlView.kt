/*
 * Overlays playback controls on a video, driving and reflecting the player supplied through
 * MediaPlayerController. showControls refreshes the duration, the buttons and the auto-next panel,
 * starts a 100 ms progress timer and fades the view in. It also schedules a fade-out after 3
 * seconds unless 3 seconds or less remain. hideControls stops the timer, cancels any auto-next
 * countdown and fades out. The seek bar listener pauses the timer while the user drags and seeks
 * the player as the thumb moves. When playback sits at its end and a next item exists, a countdown
 * panel runs and then advances the player unless cancelled. initListeners must be called after
 * construction to wire the buttons and set the seek bar's 1000-step scale.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import actions.TimeFormatter
import actions.activity
import actions.bindTo as bindTo2
import app.common.StringUtils
import app.common.setTextOrHide
import app.resources.R.color as ColorRes2
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import flipboard.model.FeedItem
import flipboard.service.getConfigSetting
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import observers.ObserverAdapter
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit

class VideoControlView(
    context: Context,
    val mediaPlayerController: MediaPlayerController,
) : ConstraintLayout(context) {

    private val playTimeView        by bindView<TextView>(IdRes.video_controls_play_time)
    private val seekBar             by bindView<SeekBar>(IdRes.video_controls_seek_bar)
    private val playButton          by bindView<ImageView>(IdRes.video_controls_play_button)
    private val durationView        by bindView<TextView>(IdRes.video_controls_duration)
    private val fullscreenButton    by bindView<ImageView>(IdRes.video_controls_fullscreen_button)
    private val nextButton          by bindView<ImageView>(IdRes.video_controls_next_button)
    private val previousButton      by bindView<ImageView>(IdRes.video_controls_previous_button)
    private val manualNextGroup     by bindView<View>(IdRes.video_controls_manual_next_group)

    private val autoNextVideoTitleView    by bindView<TextView>(IdRes.video_controls_auto_next_title)
    private val autoNextVideoPublisher    by bindView<TextView>(IdRes.video_controls_auto_next_publisher)
    private val autoNextVideoDuration     by bindView<TextView>(IdRes.video_controls_auto_next_duration)
    private val autoNextVideoImageView    by bindView<FLMediaView>(IdRes.video_controls_auto_next_image)
    private val autoNextCountDownView     by bindView<TextView>(IdRes.video_controls_auto_next_count_down)
    private val autoNextCancelButton      by bindView<View>(IdRes.video_controls_auto_next_cancel_button)
    private val autoNextGroup             by bindView<View>(IdRes.video_controls_auto_next_group)
    private val autoNextButton            by bindView<View>(IdRes.video_controls_auto_next_button)

    /**
     * Subscription of the 100 ms progress timer; null while no timer runs.
     */
    private var progressDisposable: Disposable? = null
    /**
     * 0 matches neither portrait nor landscape, so the first change to either one refreshes the
     * fullscreen icon.
     */
    private var orientation = 0
    /**
     * Non-null only while a countdown runs; hideControls uses this to decide whether to mark the
     * countdown cancelled.
     */
    private var autoNextDisposable: Disposable? = null
    /**
     * Once true, updateAutoNext starts no new countdown until a next or previous navigation, or a
     * finished countdown, resets it.
     */
    private var autoNextCancelled = false
    /**
     * Kept as a single instance so removeCallbacks in showControls can cancel a pending hide.
     */
    private val hideRunnable = Runnable { hideControls() }
    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        // Progress at the start of a drag, compared on release to detect a backward seek.
        private var lastProgress = 0

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            if (!fromUser) return
            val duration = mediaPlayerController.duration
            // Maps bar steps to milliseconds in Long so long videos don't overflow Int. For
            // example, a duration of 600000 ms with progress 250 of 1000 gives 150000 ms.
            val newPosition = (duration.toLong() * progress / seekBar.max).toInt()
            mediaPlayerController.seekTo(newPosition)
        }

        override fun onStartTrackingTouch(bar: SeekBar) {
            // Stops the timer so periodic updates don't move the thumb under the user's finger.
            lastProgress = seekBar.progress
            stopProgressUpdates()
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // Releasing behind the drag start also calls rewind, after the seeks already issued
            // during the drag.
            if (seekBar.progress < lastProgress) {
                mediaPlayerController.rewind()
            }
            lastProgress = seekBar.progress
            // Refreshes once at once, then restarts the periodic updates.
            updateProgress()
            updatePlayButton()
            startProgressUpdates()
        }
    }

    /**
     * Controls start GONE until showControls fades them in.
     */
    init {
        LayoutInflater.from(context).inflate(LayoutRes.video_controls, this)
        setBackgroundResource(ColorRes2.video_controls_background)
        visibility = GONE
    }

    interface MediaPlayerController {
        val bufferPercentage: Int
        val currentPosition: Int
        fun enterFullscreen()
        fun exitFullscreen()
        val duration: Int
        fun getNextItem(): FeedItem?
        val isFullscreen: Boolean
        val isNavigable: Boolean
        val isPlaying: Boolean
        fun next()
        fun hasNext(): Boolean
        fun pause()
        fun previous()
        fun hasPrevious(): Boolean
        fun seekTo(pos: Int)
        fun start()
        fun rewind()
    }

    /**
     * The progress timer stops before pausing and starts before playing, and then the icon is
     * updated to the new state.
     */
    private fun togglePlayback() {
        if (mediaPlayerController.isPlaying) {
            stopProgressUpdates()
            mediaPlayerController.pause()
        } else {
            startProgressUpdates()
            mediaPlayerController.start()
        }
        updatePlayButton()
    }

    /**
     * Also re-shows the controls, which restarts the auto-hide delay.
     */
    private fun onPlayClicked(v: View) {
        togglePlayback()
        showControls()
    }

    private fun onFullscreenClicked(v: View) {
        if (mediaPlayerController.isFullscreen) {
            mediaPlayerController.exitFullscreen()
        } else {
            mediaPlayerController.enterFullscreen()
        }
        updateFullscreenIcon()
    }

    /**
     * The flag keeps the next showControls from restarting the countdown.
     */
    private fun onAutoNextCancelClicked(v: View) {
        autoNextCancelled = true
        autoNextDisposable?.dispose()
        autoNextDisposable = null
        setAutoNextVisible(visible = false)
    }

    /**
     * Skips the countdown and advances at once; the cancelled flag is cleared only if a next item
     * existed.
     */
    private fun onAutoNextClicked(v: View) {
        autoNextDisposable?.dispose()
        autoNextDisposable = null
        if (mediaPlayerController.hasNext()) {
            mediaPlayerController.next()
            autoNextCancelled = false
        }
        hideControls()
    }

    /**
     * Runs only while playing, so a paused player leaves the bar as it is.
     */
    private fun updateProgress() {
        if (mediaPlayerController.isPlaying) {
            val position = mediaPlayerController.currentPosition
            val duration = mediaPlayerController.duration
            // Skips this tick while the played share is ahead of the buffered share. For example,
            // position 30000 of 60000 is 50%, so with 40% buffered nothing changes. The duration
            // check avoids dividing by zero.
            if (duration != 0 && mediaPlayerController.bufferPercentage < (position * 100 / duration)) return
            if (duration > 0) {
                // For example, with max 1000, position 45000 of 90000 gives 500.
                val progress = (seekBar.max.toLong() * position / duration).toInt()
                seekBar.progress = progress
            }
            // The buffered percentage becomes the secondary track; for example, 70% of 1000 gives
            // 700.
            seekBar.secondaryProgress = seekBar.max * mediaPlayerController.bufferPercentage / 100
            playTimeView.text = formatTime(position)
        }
    }

    /**
     * Drops fractions of a second and shows h:mm:ss, or mm:ss under an hour. For example, 3725000
     * ms gives 1:02:05 and 65000 ms gives 01:05.
     */
    private fun formatTime(timeMs: Int): String {
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600

        val formatter: Formatter = if (hours > 0) {
            Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d", minutes, seconds)
        }
        return formatter.toString()
    }

    /**
     * The auto-next panel and the manual next group are never shown together.
     */
    private fun setAutoNextVisible(visible: Boolean) {
        autoNextGroup.visibility = if (visible) VISIBLE else GONE
        manualNextGroup.visibility = if (visible) GONE else VISIBLE
    }

    private fun updateAutoNext() {
        // Details of the next item are filled in whenever one exists, even if no countdown starts.
        val canGoNext = mediaPlayerController.hasNext()
        if (canGoNext) {
            mediaPlayerController.getNextItem()?.let { next ->
                autoNextVideoTitleView.setTextOrHide(next.strippedTitle)
                autoNextVideoPublisher.setTextOrHide(next.authorSectionLink?.title)
                autoNextVideoDuration.setTextOrHide(TimeFormatter.formatElapsedTime(next.duration).toString())
                ImageLoader.newBuilder(context).load(next.availableImage).into(autoNextVideoImageView)
            }
        }

        // The countdown starts only when the position equals the duration exactly.
        val shouldAutoNext = !autoNextCancelled && canGoNext &&
            mediaPlayerController.currentPosition == mediaPlayerController.duration

        if (shouldAutoNext) {
            // intervalRange(0, n+1) emits 0 through n, the first at once and then one per second,
            // so the label counts n down to 0 and completion comes about n seconds in. For
            // example, 5 gives six ticks.
            val countDownSeconds = getConfigSetting().playerAutoPlayCountDownSeconds.toLong()
            autoNextCountDownView.text = StringUtils.format(
                activity.getString(StringRes.video_auto_next_countdown),
                countDownSeconds
            )
            val countDown = Observable.intervalRange(0, countDownSeconds + 1, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo2(this)
            // Kept so that cancel, skip or hide can dispose the countdown before it advances.
            autoNextDisposable = countDown
                .doOnNext { tick -> onAutoNextCountdownTick(countDownSeconds, tick) }
                .doOnComplete { onAutoNextCountdownFinished() }
                .subscribeWith(ObserverAdapter())
            setAutoNextVisible(visible = true)
        } else {
            setAutoNextVisible(visible = false)
        }
    }

    /**
     * Shows the remaining seconds as countDownSeconds minus the tick index.
     */
    private fun onAutoNextCountdownTick(countDownSeconds: Long, tick: Long) {
        autoNextCountDownView.text = StringUtils.format(
            activity.getString(StringRes.video_auto_next_countdown),
            countDownSeconds - tick
        )
    }

    private fun onAutoNextCountdownFinished() {
        autoNextCancelled = false
        mediaPlayerController.next()
        // Cleared before hideControls so that the finished countdown is not marked cancelled
        // there.
        autoNextDisposable = null
        hideControls()
    }

    /**
     * At the end position with playback stopped, the button offers replay instead of play.
     */
    fun updatePlayButton() {
        val drawable = when {
            mediaPlayerController.isPlaying -> DrawableRes.ic_pause
            mediaPlayerController.currentPosition == mediaPlayerController.duration -> DrawableRes.ic_replay
            else -> DrawableRes.ic_play
        }
        playButton.setImageResource(drawable)
    }

    private fun updateFullscreenIcon() {
        val drawable = if (mediaPlayerController.isFullscreen) DrawableRes.ic_fullscreen_exit else DrawableRes.ic_fullscreen
        fullscreenButton.setImageResource(drawable)
    }

    /**
     * A navigable player dims unavailable directions to 40% and detaches their clicks. Otherwise
     * both buttons become fully transparent and unclickable, and their visibility is left
     * unchanged.
     */
    private fun updateNavigationButtons() {
        if (mediaPlayerController.isNavigable) {
            previousButton.visibility = VISIBLE
            nextButton.visibility = VISIBLE
            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1f
                previousButton.setOnClickListener { onPreviousClicked(it) }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                previousButton.isClickable = false
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1f
                nextButton.setOnClickListener { onNextClicked(it) }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false
            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    /**
     * Navigation clears the cancelled flag, so the new item can count down again at its end.
     */
    private fun onPreviousClicked(v: View) {
        autoNextCancelled = false
        mediaPlayerController.previous()
        hideControls()
    }

    private fun onNextClicked(v: View) {
        autoNextCancelled = false
        mediaPlayerController.next()
        hideControls()
    }

    fun hideControls() {
        // Runs even when the controls are already hidden, so hiding always stops a countdown and
        // blocks auto-advance until the next navigation.
        autoNextDisposable?.let {
            it.dispose()
            autoNextCancelled = true
            autoNextDisposable = null
        }
        if (!isControlsVisible()) return
        // An IllegalArgumentException from starting the fade is logged instead of thrown.
        try {
            stopProgressUpdates()
            animate().alpha(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300L)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // INVISIBLE makes isControlsVisible false while keeping the view's layout
                        // space.
                        visibility = INVISIBLE
                    }
                })
        } catch (ignored: IllegalArgumentException) {
            Log.w("video", "already removed")
        }
    }

    fun initListeners() {
        playButton.setOnClickListener { onPlayClicked(it) }
        seekBar.setOnSeekBarChangeListener(seekBarListener)
        // 1000 steps, so each step is a thousandth of the duration.
        seekBar.max = 1000
        fullscreenButton.setOnClickListener { onFullscreenClicked(it) }
        autoNextCancelButton.setOnClickListener { onAutoNextCancelClicked(it) }
        autoNextButton.setOnClickListener { onAutoNextClicked(it) }
    }

    /**
     * Becomes true only when a fade-in ends, since only that sets VISIBLE.
     */
    fun isControlsVisible(): Boolean = visibility == VISIBLE

    fun showControls() {
        durationView.text = formatTime(mediaPlayerController.duration)
        updatePlayButton()
        updateNavigationButtons()
        updateAutoNext()
        startProgressUpdates()
        animate().alpha(1f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    visibility = VISIBLE
                }
            })
        // Drops any pending hide before deciding whether to schedule a new one.
        removeCallbacks(hideRunnable)
        // With 3 seconds or less left, the controls stay up so replay and auto-next remain on
        // screen. For example, 58000 of 60000 ms leaves 2000, and no hide is scheduled.
        if (mediaPlayerController.duration - mediaPlayerController.currentPosition > 3000) {
            postDelayed(hideRunnable, 3000L)
        }
    }

    /**
     * Ticks every 100ms on b_2.c(). Any previous disposable is disposed first, so only one timer
     * runs at a time.
     */
    private fun startProgressUpdates() {
        stopProgressUpdates()
        // Drops ticks the main thread hasn't yet consumed instead of queueing them.
        progressDisposable = Flowable.interval(100, TimeUnit.MILLISECONDS)
            .onBackpressureDrop()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onProgressTick(it) }
    }

    private fun onProgressTick(tick: Long) = updateProgress()

    private fun stopProgressUpdates() {
        progressDisposable?.let {
            it.dispose()
            progressDisposable = null
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only an orientation change refreshes the icon; other configuration changes do nothing
        // here.
        val newOrientation = newConfig.orientation
        if (orientation != newOrientation) {
            updateFullscreenIcon()
            orientation = newOrientation
        }
    }

    override fun onDetachedFromWindow() {
        // Disposes the progress timer when the view leaves the window.
        stopProgressUpdates()
        super.onDetachedFromWindow()
    }
}
