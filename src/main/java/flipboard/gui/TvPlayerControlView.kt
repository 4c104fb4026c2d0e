/*
 * Extends the ExoPlayer control overlay with fullscreen, previous/next and an auto-next countdown,
 * all driven through a MediaPlayerController that must be assigned before the view is shown or
 * clicked. Each show() does four things before the base class displays the controls: it refreshes
 * the play, fullscreen and navigation buttons, decides whether the auto-next panel and its
 * countdown appear, and sets the auto-hide timeout. The countdown is an Rx interval whose
 * Disposable lives in countDownDisposable, and cancelling, clicking auto-next, finishing and
 * hiding each clear it. autoNextCancelled keeps a stopped auto-next from restarting on later shows
 * until a new item is played.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import actions.TimeFormatter
import actions.bindTo
import actions.getActivity
import app.common.StringUtils
import app.common.setTextOrHide
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import app.resources.R.string as StringRes
import com.google.android.exoplayer2.ui.PlayerControlView
import flipboard.model.FeedItem
import flipboard.service.getConfigSetting
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import observers.ObserverAdapter
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.disposables.Disposable

class TvPlayerControlView(context: Context, attrs: AttributeSet) : PlayerControlView(context, attrs) {
    /**
     * Playback source the controls query and command; every update and click handler reads from
     * it, and playNext/playPrevious take a usage value recording what started playback.
     */
    interface MediaPlayerController {
        fun getCurrentItem(): FeedItem?
        fun play()
        fun pause()
        val currentPosition: Long
        val duration: Long
        fun isPlaying(): Boolean
        fun hasPrevious(): Boolean
        fun hasNext(): Boolean
        fun hasNavigation(): Boolean
        fun playPrevious(method: UsageEvent.PlaybackStartMethodData)
        fun playNext(method: UsageEvent.PlaybackStartMethodData)
    }

    /**
     * Read by the click handlers and show(); reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediaPlayerController: MediaPlayerController

    /**
     * Invoked with true at the end of show() and false at the end of hide(), after the base class
     * has changed visibility.
     */
    var showHideCallback: ((Boolean) -> Unit)? = null

    private val playButton by bind<ImageView>(IdRes.btn_play_pause)
    private val fullscreenButton by bind<ImageView>(IdRes.btn_full_screen)
    private val nextButton by bind<ImageView>(IdRes.btn_next)
    private val previousButton by bind<ImageView>(IdRes.btn_previous)
    private val manualNextGroup by bind<View>(IdRes.ll_manual_next)
    private val autoNextVideoTitleView by bind<TextView>(IdRes.tv_auto_next_video_title)
    private val autoNextVideoPublisher by bind<TextView>(IdRes.tv_auto_next_video_publisher)
    private val autoNextVideoDuration by bind<TextView>(IdRes.tv_auto_next_video_duration)
    private val autoNextVideoImageView by bind<FLMediaView>(IdRes.iv_auto_next_video)
    private val autoNextCountDownView by bind<TextView>(IdRes.tv_auto_next_countdown)
    private val autoNextCancelButton by bind<View>(IdRes.ll_auto_next_cancel)
    private val autoNextGroup by bind<View>(IdRes.ll_auto_next)
    private val autoNextButton by bind<View>(IdRes.rl_auto_next)

    init {
        fullscreenButton.setOnClickListener { onFullscreenClick() }
        autoNextCancelButton.setOnClickListener { onAutoNextCancelClick() }
        autoNextButton.setOnClickListener { onAutoNextClick() }
    }

    /**
     * Pauses if playing, otherwise plays, then redraws the fullscreen button, whose icon follows
     * isPlaying().
     */
    private fun onFullscreenClick() {
        if (mediaPlayerController.isPlaying())
            mediaPlayerController.pause()
        else
            mediaPlayerController.play()
        updateFullscreenButton()
    }

    /**
     * Set by the cancel button or by hiding during a countdown; updateAutoNextState skips the
     * countdown while it is true, and starting a new item via next, previous, auto-next or the
     * finished countdown clears it.
     */
    private var autoNextCancelled: Boolean = false
    private fun onAutoNextCancelClick() {
        autoNextCancelled = true
        // Disposing stops the pending countdown, so onCountDownFinished never runs and playNext is
        // not called.
        countDownDisposable?.dispose()
        countDownDisposable = null
        setAutoNextVisible(false)
    }

    private fun onAutoNextClick() {
        // The disposable is nulled before hide() so hide does not treat this as an interrupted
        // countdown and set autoNextCancelled.
        countDownDisposable?.dispose()
        countDownDisposable = null
        // With no next item the click only hides the controls and autoNextCancelled keeps its
        // current value.
        if (mediaPlayerController.hasNext()) {
            mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_manual)
            autoNextCancelled = false
        }
        hide()
    }

    private var countDownDisposable: Disposable? = null
    /**
     * The auto-next panel and the manual-next group are never visible together; the delayed
     * transition animates the swap.
     */
    private fun setAutoNextVisible(visible: Boolean) {
        TransitionManager.beginDelayedTransition(this)
        autoNextGroup.visibility = if (visible) View.VISIBLE else View.GONE
        manualNextGroup.visibility = if (visible) View.GONE else View.VISIBLE
    }

    /**
     * Fills the auto-next panel from the item returned by getCurrentItem when a next item exists,
     * then starts the countdown only at the very end of playback.
     */
    private fun updateAutoNextState() {
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            val item = mediaPlayerController.getCurrentItem()
            item?.apply {
                autoNextVideoTitleView.setTextOrHide(strippedTitle)
                autoNextVideoPublisher.setTextOrHide(authorSectionLink?.title)
                autoNextVideoDuration.setTextOrHide(TimeFormatter.formatElapsedTime(duration).toString())
                ImageLoader.newBuilder(context)
                        .load(availableImage)
                        .into(autoNextVideoImageView)
            }

        }

        // The countdown needs all three: not cancelled, a next item, and the position exactly
        // equal to the duration; any other state shows the manual-next group instead.
        if (!autoNextCancelled && hasNext
                && (mediaPlayerController.currentPosition == mediaPlayerController.duration)) {

            val countDownSecs = getConfigSetting().playerAutoPlayCountDownSeconds
            autoNextCountDownView.text = StringUtils.format(getActivity().getString(StringRes.auto_next_countdown), countDownSecs)

            // Disposing an earlier countdown first keeps repeated show() calls from running two
            // timers that would each call playNext.
            countDownDisposable?.dispose()
            // intervalRange emits countDownSecs + 1 values, the first at once and then one per
            // second; with 5 it emits 0 through 5 over five seconds, showing 5, 4, 3, 2, 1, 0,
            // then completes and plays the next item.
            countDownDisposable = Observable.intervalRange(0L, countDownSecs + 1L, 0L, 1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindTo(this)
                    .doOnNext { updateCountDown(countDownSecs.toLong(), it) }
                    .doOnComplete { onCountDownFinished() }.subscribeWith(ObserverAdapter()) as Disposable
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    /**
     * Remaining seconds are the configured total minus the tick index, so tick 0 shows the full
     * count and the last tick shows 0.
     */
    private fun updateCountDown(countDownSecs: Long, it: Long) {
        autoNextCountDownView.text = StringUtils.format(getActivity().getString(StringRes.auto_next_countdown), countDownSecs - it)
    }

    /**
     * The disposable is nulled before hide() so the completed countdown is not mistaken for a
     * cancelled one.
     */
    private fun onCountDownFinished() {
        autoNextCancelled = false
        mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_countdown)
        countDownDisposable = null
        hide()
    }

    /**
     * Starts at 0, the undefined orientation value, so the first change to a defined orientation
     * refreshes the fullscreen button.
     */
    private var lastOrientation: Int = 0
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenButton()
            lastOrientation = newConfig.orientation
        }
    }

    private fun updateFullscreenButton() {
        // Uses the on drawable while playing and the off drawable otherwise; the button is made
        // visible on every call.
        val d = if (mediaPlayerController.isPlaying() != false) DrawableRes.fullscreen_button_on else DrawableRes.fullscreen_button_off
        fullscreenButton.setImageResource(d)
        fullscreenButton.visibility = View.VISIBLE
    }

    private fun updatePlayButton() {
        // Replay is shown only when the position equals the duration exactly; any other position
        // shows play.
        val d = if (mediaPlayerController.duration == mediaPlayerController.currentPosition) DrawableRes.ic_replay else DrawableRes.ic_play
        playButton.setImageResource(d)
    }

    /**
     * Unavailable previous/next buttons are dimmed to 0.4 alpha, and both become fully transparent
     * when the controller has no navigation; in each of these cases the listener is removed.
     */
    private fun updateNavigationButtons() {
        if (mediaPlayerController.hasNavigation()) {
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1.0f
                previousButton.setOnClickListener { onPreviousClick() }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                // setOnClickListener marks a view clickable even when given null, so clickability
                // is cleared afterward to keep the disabled button from consuming taps.
                previousButton.isClickable = false
            }

            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1.0f
                nextButton.setOnClickListener { onNextClick() }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            // Visibility is left unchanged here, so the buttons keep their layout space while
            // unseen.
            previousButton.alpha = 0.0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false
            nextButton.alpha = 0.0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    /**
     * Starting a new item resets autoNextCancelled so the countdown can run again at the end of
     * that item.
     */
    private fun onPreviousClick() {
        autoNextCancelled = false
        mediaPlayerController.playPrevious(UsageEvent.PlaybackStartMethodData.manual_previous)
        hide()
    }

    private fun onNextClick() {
        autoNextCancelled = false
        mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.manual_next)
        hide()
    }

    /**
     * Hiding while a countdown runs counts as cancelling auto-next: the timer is disposed and
     * autoNextCancelled set, so the next show() does not restart it. Handlers that complete
     * auto-next null the disposable first to avoid this.
     */
    override fun hide() {
        TransitionManager.beginDelayedTransition(this)
        countDownDisposable?.apply {
            dispose()
            autoNextCancelled = true
            countDownDisposable = null
        }

        super.hide()
        showHideCallback?.invoke(false)
    }

    /**
     * State is refreshed and the timeout set before super.show(), so the controls appear with
     * current icons and the chosen auto-hide delay.
     */
    override fun show() {
        TransitionManager.beginDelayedTransition(this)
        updatePlayButton()
        updateFullscreenButton()
        updateNavigationButtons()
        updateAutoNextState()
        updateTimeout()
        super.show()
        showHideCallback?.invoke(true)
    }

    /**
     * Example: duration 60000 ms at position 58000 ms leaves 2000 ms, which is not above 3000, so
     * the timeout becomes -1.
     */
    fun updateTimeout() {
        // Auto-hide after 3s; with less than 3s of video left the controls stay shown
        if (mediaPlayerController.duration - mediaPlayerController.currentPosition > SHOW_CONTROL_DURATION) {
            setShowTimeoutMs(SHOW_CONTROL_DURATION.toInt())
        } else {
            setShowTimeoutMs(-1)
        }
    }

    companion object {
        /**
         * Auto-hide delay in milliseconds, also used as the remaining-time threshold in
         * updateTimeout.
         */
        private const val SHOW_CONTROL_DURATION = 3000L
    }
}
