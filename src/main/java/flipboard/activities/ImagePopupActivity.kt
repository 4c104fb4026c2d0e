/*
 * Shows one image full screen, animating it out of the on-screen rectangle it came from, and lets
 * the user pinch, pan, double-tap, swipe or tap to dismiss it. The activity reads its extras,
 * written by newIntent, in onCreate. It waits for the first pre-draw so the root has a size, then
 * builds an ImageOverlayView and loads the bitmap; the overlay only animates in after the load
 * succeeds. The overlay reports SHOWING, WILL_DISMISS and DISMISSED through onDismissListener,
 * which the activity uses to fade its chrome and to finish once the exit animation ends. Inside
 * the overlay, touches go to a TouchListenerChain of pinch, drag, swipe and tap listeners that all
 * read and write the image view's scale and translation.
 */
package flipboard.activities

import actions.isImageSaveable
import actions.ImageSaver
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.view.ScaleGestureDetectorCompat
import app.common.ViewUtils
import app.common.observeOnMainThread
import flipboard.gui.FLMediaView
import flipboard.gui.TouchListenerChain
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.util.ImageLoader
import java.util.concurrent.TimeUnit
import observers.ObserverAdapter
import resources.R

class ImagePopupActivity : BaseActivity() {

    /**
     * Parent of the overlay; its measured width and height decide where the image starts and how
     * far it is scaled.
     */
    val root: ViewGroup by bindView(R.id.view_group)
    private val downloadButton: View by bindView(R.id.download_button)
    /**
     * Starts at alpha 0 (set in onCreate), fades to 1 on SHOWING and back to 0 on WILL_DISMISS.
     */
    val chrome: ViewGroup by bindView(R.id.chrome)
    private var originalOrientation: Int = 0

    private lateinit var imgUrl: String
    private lateinit var imgRect: Rect
    /**
     * A FeedItem built here only to carry the image and source URL, so isImageSaveable and
     * ImageSaver can be used on it.
     */
    private lateinit var feedItemFacade: FeedItem
    /**
     * Defaults to white when the extra is absent; used as the image view's background and as the
     * fill the overlay paints over the source rectangle.
     */
    private var backgroundColor: Int = 0

    /**
     * Null until the first pre-draw runs showPopup, and set back to null on DISMISSED.
     */
    private var popupView: ImageOverlayView? = null

    override fun getScreenName() = "view_image"

    /**
     * Restores the orientation captured in onCreate.
     */
    override fun applyOrientation() {
        requestedOrientation = originalOrientation
    }

    /**
     * Returns null when there is no popup; otherwise it starts the exit animation.
     */
    fun dismissPopup(): Unit? {
        return popupView?.dismiss()
    }

    /**
     * False whenever popupView is null.
     */
    private fun isPopupAnimating(): Boolean {
        return this.popupView != null && this.popupView!!.isAnimating
    }

    /**
     * False whenever popupView is null; it only turns true after the enter animation ends.
     */
    private fun isPopupShowing(): Boolean {
        return this.popupView != null && this.popupView!!.isShowing
    }

    /**
     * Hide the system UI.
     */
    private fun hideSystemUi() {
        // Immersive, with stable and fullscreen layout flags, so the content is laid out over the
        // whole screen rather than inset for the bars.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    /**
     * Display the image popup that slides out from the source image.
     */
    fun showPopup() {
        val imageView = FLMediaView(this)
        imageView.setBackgroundColor(backgroundColor)

        val rotation: Int
        // Maps the display's rotation constant to degrees for the overlay's rotation listener; for
        // example ROTATION_270 gives 270, and any other value, ROTATION_0 included, gives 0.
        when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> rotation = 90
            Surface.ROTATION_180 -> rotation = 180
            Surface.ROTATION_270 -> rotation = 270
            else -> rotation = 0
        }

        // ImageOverlayView reads root's width and height in its constructor, which is why
        // showPopup is only called from the pre-draw listener, after layout.
        popupView = ImageOverlayView(root, imageView, imgRect, backgroundColor, rotation)
        // -1 is MATCH_PARENT for both dimensions, so the overlay covers all of root.
        root.addView(popupView, ViewGroup.LayoutParams(-1, -1))
        // The listener receives all three states, not only dismissal.
        popupView?.onDismissListener = fun(container: View, popupState: ImageOverlayView.PopupState) {
            when (popupState) {
                ImageOverlayView.PopupState.SHOWING -> chrome.animate().setDuration(150).alpha(1f)
                ImageOverlayView.PopupState.WILL_DISMISS -> chrome.animate().setDuration(150).alpha(0f)
                // Removes the overlay, clears popupView so isPopupShowing turns false, then
                // finishes; overridePendingTransition(0, 0) right after finish suppresses the
                // default exit transition.
                ImageOverlayView.PopupState.DISMISSED -> {
                    root.removeView(container)
                    popupView = null
                    finish()
                    overridePendingTransition(0, 0)
                }
            }
        }

        // One full-size load with a 5-second timeout; callbacks run on the main thread because
        // they touch views.
        ImageLoader.newBuilder(imageView.context).load(imgUrl).maxSize().timeout(5, TimeUnit.SECONDS)
                .observeOnMainThread()
                .doOnError { throwable ->
                    sharePanel.showErrorMessage(getString(R.string.error_failed_to_fetch_original_image))
                    // On failure or timeout the error message is shown and the activity finishes;
                    // the overlay never becomes visible.
                    finish()
                }
                .doOnNext { bitmap ->
                    imageView.setBitmap(bitmap)
                    popupView?.show()

                    val request = ImageLoader.newBuilder(imageView.context).placeholderDrawable(BitmapDrawable(resources, bitmap))
                            .load(imgUrl).scaleCenterCrop()
                    if (request.isLoadable()) {
                        request.into(imageView)
                    }
                }
                .subscribe(ObserverAdapter<Bitmap>())
    }

    override fun onBackPressed() {
        // Back only dismisses a fully shown, idle popup; before the load finishes, or during the
        // enter or exit animation, it falls through to the default handling.
        if (isPopupShowing() && !isPopupAnimating()) {
            dismissPopup()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the activity is already finishing after super.onCreate, this returns before the
        // layout is set and the extras are read.
        if (isFinishing()) {
            return
        }

        setContentView(R.layout.activity_image_popup)

        originalOrientation = ViewUtils.getSystemPreferredOrientation(this)
        swipeEnabled = false

        // requireNotNull throws if the URL or rect extra is missing; newIntent always sets both.
        // The rect cast fails if another Parcelable type was stored.
        imgUrl = requireNotNull(intent.getStringExtra(EXTRA_IMAGE_URL))
        imgRect = requireNotNull(intent.getParcelableExtra<Parcelable>(EXTRA_IMAGE_RECT)) as Rect
        backgroundColor = intent.getIntExtra(EXTRA_BACKGROUND_COLOR, Color.WHITE)

        val sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL)

        feedItemFacade = FeedItem("synthetic-client-unknown-item-type")
        feedItemFacade.setImage(Image(imgUrl))
        feedItemFacade.setSourceURL(sourceUrl)

        // The download button is hidden for unsaveable items; otherwise a click saves the image
        // through ImageSaver.
        if (!feedItemFacade.isImageSaveable()) {
            downloadButton.visibility = View.GONE
        } else {
            downloadButton.setOnClickListener { ImageSaver.saveImage(this, feedItemFacade, null) }
        }

        // Removing the listener first makes showPopup run exactly once; by this point root has
        // been measured and laid out, so the overlay sees real sizes. Returning true lets this
        // frame draw.
        root.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                root.viewTreeObserver.removeOnPreDrawListener(this)
                showPopup()
                return true
            }
        })

        // Hidden until the popup reports SHOWING.
        chrome.alpha = 0f
        hideSystemUi()
    }

    /**
     * A full-size layer over parent with a black dim view and the image view. The image view is
     * sized to imageRect and centered, then translated so it first sits exactly over imageRect at
     * scale 1. show animates it to the center at targetScale, and dismiss animates it back. The
     * constructor reads parent's current size, so parent must already be laid out.
     */
    @SuppressLint("ViewConstructor")
    class ImageOverlayView(parent: ViewGroup, val view: View, private val imageRect: Rect, backgroundColor: Int, initialRotation: Int) : FrameLayout(view.context) {

        // Most recent rotations passed to setRotation()
        private val rotationHistory = ArrayList<Float>()
        /**
         * Parent passed in; its size is used again on rotation and on double-tap. The overlay does
         * not add itself to it; the activity does.
         */
        val container: View = parent
        /**
         * Black, starting at alpha 0; show fades it to 1 and dismiss or a swipe fades it back out.
         */
        val dimView: View = View(context)
        /**
         * Offset from the centered position to imageRect; dismiss animates back to it.
         */
        private val initialTranslationX: Float
        private val initialTranslationY: Float
        /**
         * Scale the image animates to when shown; recomputed when the device rotates.
         */
        var targetScale: Float = 0.toFloat()
        // The target rotation in degrees.
        private var targetRotation: Float = 0.toFloat()
        /**
         * Enabled in show once attached, disabled in dismiss and on detach.
         */
        private val orientationListener: OrientationEventListener
        /**
         * Height over width of the source rectangle, e.g. 200 / 300 ≈ 0.667 for a 300 × 200 rect.
         */
        private val aspectRatio: Float
        /**
         * Colored with backgroundColor in init; onDraw fills imageRect with it.
         */
        private val paint = Paint()
        private val touchListener: View.OnTouchListener
        /**
         * True from the start of show or dismiss until that call's last animator ends;
         * onTouchEvent ignores touches while it is set.
         */
        var isAnimating = false
        /**
         * Set only when show's animation ends and cleared when dismiss's ends, so it stays false
         * during the enter animation.
         */
        var isShowing = false
        /**
         * Five times the system slop; both drag and swipe wait until a finger has moved further
         * than this on either axis.
         */
        val touchSlop: Float

        /**
         * If all the elements of a list are equal to the given item.
         */
        private fun <T> allElementsEqual(list: List<T>, o: T): Boolean {
            // Returns true for an empty list.
            for (t in list) {
                if (t != o) return false
            }
            return true
        }

        /**
         * Values sent to onDismissListener; SHOWING goes out after each completed show, including
         * re-shows after rotation or a cancelled swipe.
         */
        enum class PopupState {
            SHOWING,
            DISMISSED,
            WILL_DISMISS
        }

        var onDismissListener: ((View, PopupState) -> Unit)? = null

        init {
            // A zero-height rect gives 0, which makes the width-fit branch below always win.
            aspectRatio = imageRect.height().toFloat() / imageRect.width()

            dimView.setBackgroundColor(Color.BLACK)
            dimView.alpha = 0f
            addView(dimView)

            // The view keeps the rect's pixel size; all enlargement is done through scaleX and
            // scaleY, which scale about the view's center.
            val imageLayoutParams = FrameLayout.LayoutParams(imageRect.width(), imageRect.height())
            imageLayoutParams.gravity = Gravity.CENTER
            addView(view, imageLayoutParams)

            // View centered on screen
            // Calculate how much to translate it to reproject it on the imageRect
            val containerCenterX = parent.width / 2
            // Integer division; an odd size drops the half pixel.
            val containerCenterY = parent.height / 2

            // Calculate values for initial image translation so it shows up aligned against the bounds
            initialTranslationX = imageRect.left - (containerCenterX - imageRect.width() / 2f)
            initialTranslationY = imageRect.top - (containerCenterY - imageRect.height() / 2f)
            view.translationX = initialTranslationX
            view.translationY = initialTranslationY
            // Kept invisible until show, so nothing appears before the bitmap has loaded.
            view.visibility = View.INVISIBLE

            // Fit the image to the container's width or height, whichever is reached first.
            if (aspectRatio * parent.width < parent.height) {
                targetScale = parent.width.toFloat() / imageRect.width()
            } else {
                targetScale = parent.height.toFloat() / imageRect.height()
            }

            paint.color = backgroundColor
            // ViewGroups skip onDraw by default; this makes onDraw run so the rect fill is
            // painted.
            setWillNotDraw(false)

            val slop = ViewConfiguration.get(context).scaledTouchSlop
            touchSlop = (slop * 5).toFloat()

            val dragListener = DragListener()
            val pinchZoomListener = PinchZoomListener()
            val swipeDismissListener = SwipeDismissListener()
            val tapGestureListener = TapGestureListener()
            // All four listeners share view's scale and translation and the targetScale
            // thresholds, so changing one listener's threshold affects which of the others can
            // act.
            touchListener = TouchListenerChain(pinchZoomListener, dragListener,
                    swipeDismissListener, tapGestureListener)

            targetRotation = 0f
            // Gets the starting rotation in degrees and this overlay.
            orientationListener = RotationListener(initialRotation, this, context)
        }

        /**
         * Sends WILL_DISMISS first so the chrome fades, then animates the dim out and the image
         * back to scale 1, no rotation, no elevation and its initial translation. All animators
         * share one duration, so only the last gets the end listener, which hides the view, clears
         * both flags and sends DISMISSED. The orientation listener stops at once.
         */
        fun dismiss() {
            onDismissListener?.invoke(this, PopupState.WILL_DISMISS)
            isAnimating = true
            startAnimator(ObjectAnimator.ofFloat(dimView, View.ALPHA, 0f))
            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, 0f))
            startAnimator(ObjectAnimator.ofFloat(view, View.ROTATION, 0f))
            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f))
            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f))
            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, initialTranslationX))
            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, initialTranslationY)).addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = View.INVISIBLE
                    isAnimating = false
                    isShowing = false
                    onDismissListener?.invoke(this@ImageOverlayView, PopupState.DISMISSED)
                }
            })
            orientationListener.disable()
        }

        /**
         * Animates from whatever the current values are to the center at targetScale and
         * targetRotation, so it serves for the first entry as well as for re-showing after a
         * rotation or an abandoned swipe. As in dismiss, only the last of the equal-length
         * animators carries the end listener.
         */
        fun show() {
            view.visibility = View.VISIBLE

            val density = resources.displayMetrics.density

            isAnimating = true
            startAnimator(ObjectAnimator.ofFloat(dimView, View.ALPHA, 1f))
            // 33 dp of elevation, e.g. 99 px at density 3.
            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, 33f * density))
            startAnimator(ObjectAnimator.ofFloat(view, View.ROTATION, targetRotation))
            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f))
            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f))
            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, targetScale))
            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, targetScale)).addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    isShowing = true
                    isAnimating = false
                    onDismissListener?.invoke(this@ImageOverlayView, PopupState.SHOWING)
                }
            })
            // The orientation listener is only enabled while attached; onDetachedFromWindow
            // disables it again.
            if (isAttachedToWindow) {
                orientationListener.enable()
            }
        }

        override fun onDetachedFromWindow() {
            orientationListener.disable()
            super.onDetachedFromWindow()
        }

        /**
         * The allowed translation on each axis is half of how far the scaled image exceeds the
         * overlay, or zero when it fits, which recenters it. Example: width 300 at scale 7.2 is
         * 2160 px in a 1080 px overlay, so the range is ±540 and a translationX of 700 animates to
         * 540.
         */
        fun snapBackIntoBounds() {
            val maxTranslationX = Math.max(0f, (view.width * view.scaleX - width) / 2)
            val minTranslationX = -maxTranslationX
            val maxTranslationY = Math.max(0f, (view.height * view.scaleY - height) / 2)
            val minTranslationY = -maxTranslationY

            if (view.translationX > maxTranslationX) {
                startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, maxTranslationX))
            } else if (view.translationX < minTranslationX) {
                startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, minTranslationX))
            }

            if (view.translationY > maxTranslationY) {
                startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, maxTranslationY))
            } else if (view.translationY < minTranslationY) {
                startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, minTranslationY))
            }
        }

        /**
         * Inside the same range the position is applied as given; past it only a fifth of the
         * overshoot is applied. Example: range ±540 and a request of 740 gives 540 + 200 / 5 =
         * 580. snapBackIntoBounds later pulls it back.
         */
        fun dragTo(x: Float, y: Float) {
            val maxTranslateX = Math.max(0f, (view.width * view.scaleX - width) / 2)
            val minTranslateX = -maxTranslateX
            val maxTranslateY = Math.max(0f, (view.height * view.scaleY - height) / 2)
            val minTranslateY = -maxTranslateY

            var finalX = x
            var finalY = y

            if (finalX > maxTranslateX) {
                finalX = maxTranslateX + (finalX - maxTranslateX) / 5
            } else if (finalX < minTranslateX) {
                finalX = minTranslateX - (minTranslateX - finalX) / 5
            }

            if (finalY > maxTranslateY) {
                finalY = maxTranslateY + (finalY - maxTranslateY) / 5
            } else if (finalY < minTranslateY) {
                finalY = minTranslateY - (minTranslateY - finalY) / 5
            }

            view.translationX = finalX
            view.translationY = finalY
        }

        /**
         * Applies the shared duration and interpolator, starts [animator] and returns it.
         */
        fun startAnimator(animator: ObjectAnimator): ObjectAnimator {
            animator.duration = 500L
            animator.interpolator = DecelerateInterpolator(3f)
            animator.start()
            return animator
        }

        /**
         * Fills the image's original bounds with the background color while the popup is visible.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            if (isShowing || isAnimating) {
                canvas.drawRect(imageRect, paint)
            }
        }

        /**
         * Handles every touch itself instead of passing it to the children.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            return true
        }

        /**
         * Touches are only handled while fully shown and not animating; the chain's own result is
         * not used.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (isShowing && !isAnimating) {
                touchListener.onTouch(this, event)
                return true
            }
            return false
        }

        /**
         * Pans the image only when it is zoomed past targetScale or a drag is already under way;
         * its return value reports whether a drag is active.
         */
        inner class DragListener : View.OnTouchListener {

            private var startTranslationX: Float = 0.toFloat()
            private var startTranslationY: Float = 0.toFloat()
            private var downX: Float = 0.toFloat()
            private var downY: Float = 0.toFloat()
            private var dragging: Boolean = false

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Each gesture's reference point and starting translation are taken on
                // ACTION_DOWN.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    downY = event.y
                    downX = event.x
                    startTranslationX = view.translationX
                    startTranslationY = view.translationY
                }

                var diffX = event.x - downX
                var diffY = event.y - downY

                val currentScale = view.scaleX
                if (dragging || currentScale > targetScale) {
                    val startedDragging = dragging
                    if (!startedDragging) {
                        dragging = Math.abs(diffX) > touchSlop || Math.abs(diffY) > touchSlop
                    }

                    if (dragging) {
                        // Resetting the reference point when the slop is first crossed keeps the
                        // image from jumping by the slop distance; e.g. a finger 45 px past its
                        // down point with a 40 px slop starts the pan at 0 px.
                        if (!startedDragging) {
                            downX = event.x
                            downY = event.y
                            diffX = 0f
                            diffY = 0f
                        }

                        // Lifting or cancelling ends the drag and animates the image back inside
                        // its bounds.
                        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                            dragging = false
                            snapBackIntoBounds()
                        } else {
                            dragTo(startTranslationX + diffX, startTranslationY + diffY)
                        }
                    }
                }
                return dragging
            }
        }

        /**
         * Pinch zoom between targetScale and four times it, keeping the pinch focus under the
         * fingers; the detector's quick-scale mode also allows a double-tap-and-drag zoom.
         */
        private inner class PinchZoomListener : View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

            private val scaleDetector: ScaleGestureDetector
            private var startTranslationX: Float = 0.toFloat()
            private var startTranslationY: Float = 0.toFloat()
            private var focusStartY: Float = 0.toFloat()
            private var focusStartX: Float = 0.toFloat()
            private var startScale: Float = 0.toFloat()

            private fun maxScale(): Float {
                return targetScale * 4
            }

            private fun minScale(): Float {
                return targetScale
            }

            init {
                scaleDetector = ScaleGestureDetector(context, this)
                ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector, true)
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                var newScale = view.scaleX * detector.scaleFactor

                // Past the limits, and only when moving further out, just a fifth of the change
                // applies. Example: targetScale 3.6, max 14.4, scaleX 14.4, factor 1.1 gives 14.4
                // × 1.02 = 14.688 instead of 15.84.
                if (newScale > maxScale() && newScale > view.scaleX
                        || newScale < minScale() && newScale < view.scaleX) {
                    newScale = view.scaleX * (1 + (detector.scaleFactor - 1) / 5)
                }

                view.scaleX = newScale
                view.scaleY = newScale

                // Offset of the starting focus from the image's center, which is the overlay's
                // center plus the starting translation.
                val updatedTranslationX = focusStartX - width / 2 - startTranslationX
                val updatedTranslationY = focusStartY - height / 2 - startTranslationY

                // Scaling about the center moves the focus point by (newScale / startScale − 1) ×
                // offset, so that shift is subtracted and the focus motion added. Example: offset
                // 100 with scale going 3.6 to 7.2 subtracts 100 px.
                val finalX = startTranslationX + (detector.focusX - focusStartX) + -(newScale / startScale * updatedTranslationX - updatedTranslationX)
                val finalY = startTranslationY + (detector.focusY - focusStartY) + -(newScale / startScale * updatedTranslationY - updatedTranslationY)

                dragTo(finalX, finalY)
                return true
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                startTranslationX = view.translationX
                startTranslationY = view.translationY
                focusStartX = detector.focusX
                focusStartY = detector.focusY
                startScale = view.scaleX
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val scale = view.scaleX

                // Snap back into bounds
                if (scale > maxScale()) {
                    startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, maxScale()))
                    startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, maxScale()))
                } else if (scale < minScale() || Math.abs(scale - minScale()) < 0.1) {
                    startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, minScale()))
                    startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, minScale()))
                }

                snapBackIntoBounds()
            }

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                scaleDetector.onTouchEvent(event)
                // Reports a pinch as active only while the detector has one in progress.
                return scaleDetector.isInProgress
            }
        }

        /**
         * Swipe-to-dismiss, only at exactly targetScale. Once the slop is crossed it sends
         * WILL_DISMISS, fades the dim and shrinks the image to 90 %, then the image follows the
         * finger. Releasing more than 50 dp from the reset point on either axis dismisses; a
         * shorter release, or a cancel, calls show to restore everything.
         */
        private inner class SwipeDismissListener : View.OnTouchListener {

            private var downX: Float = 0.toFloat()
            private var downY: Float = 0.toFloat()
            private var dismissing: Boolean = false
            private val threshold: Float

            init {
                val density = resources.displayMetrics.density
                // 50 dp, e.g. 150 px at density 3.
                threshold = 50f * density
            }

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    downY = event.y
                    downX = event.x
                }

                var diffX = event.x - downX
                var diffY = event.y - downY

                val currentScale = view.scaleX
                // Exact float equality works because show and onScaleEnd animate scale to
                // targetScale itself.
                if (dismissing || currentScale == targetScale) {
                    val dismissingAlready = dismissing
                    if (!dismissingAlready) {
                        dismissing = Math.abs(diffX) > touchSlop || Math.abs(diffY) > touchSlop
                    }

                    if (dismissing) {
                        if (!dismissingAlready) {
                            downX = event.x
                            downY = event.y

                            onDismissListener?.invoke(this@ImageOverlayView, PopupState.WILL_DISMISS)
                            startAnimator(ObjectAnimator.ofFloat(dimView, View.ALPHA, 0f))
                            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, targetScale * 0.9f))
                            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, targetScale * 0.9f))
                            diffX = 0f
                            diffY = 0f
                        }

                        if (event.action == MotionEvent.ACTION_UP) {
                            dismissing = false

                            if (Math.abs(diffX) > threshold || Math.abs(diffY) > threshold) {
                                dismiss()
                            } else {
                                show()
                            }
                        } else if (event.action == MotionEvent.ACTION_CANCEL) {
                            dismissing = false
                            show()
                        } else {
                            // Set straight from the finger offset, without dragTo's range limit.
                            view.translationX = diffX
                            view.translationY = diffY
                        }
                    }
                }
                return dismissing
            }
        }

        /**
         * Double-tap toggles between fit and a single 2× zoom; a confirmed single tap dismisses.
         */
        private inner class TapGestureListener : View.OnTouchListener {

            private val gestureDetector: GestureDetector

            fun zoomedInScale(): Float {
                return targetScale * 2
            }

            inner class TapListener : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTapEvent(event: MotionEvent): Boolean {
                    // Acts on the second tap's ACTION_UP, so the zoom starts when the finger
                    // lifts.
                    if (event.action == MotionEvent.ACTION_UP) {
                        // Only allow single level of zoom in
                        if (view.scaleX > targetScale) {
                            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, targetScale))
                            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, targetScale))
                            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f))
                            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f))
                        } else {
                            val newScale = zoomedInScale()
                            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, newScale))
                            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, newScale))

                            val maxX = Math.max(0f, (view.width * newScale - width) / 2)
                            val maxY = Math.max(0f, (view.height * newScale - height) / 2)

                            // Moves the tapped point toward the center, clamped to the range at
                            // the new scale. Example: tap at x = 200 in 1080 px gives 340; at
                            // scale 7.2 a 300 px view allows ±540, so 340 stands.
                            var translationX = container.width / 2 - event.x
                            var translationY = container.height / 2 - event.y

                            translationX = Math.min(Math.max(translationX, -maxX), maxX)
                            translationY = Math.min(Math.max(translationY, -maxY), maxY)

                            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, translationX))
                            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, translationY))
                        }
                        return true
                    }
                    return false
                }

                /**
                 * Fires only for taps that did not become a double-tap.
                 */
                override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                    dismiss()
                    return true
                }
            }

            init {
                gestureDetector = GestureDetector(context, TapListener())
            }

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return gestureDetector.onTouchEvent(event)
            }
        }

        /**
         * Overrides View.setRotation without calling super, so the overlay itself never rotates; a
         * new angle only takes effect once it differs from the current target and every entry in
         * the last ten calls matches it. The first call on an empty history is applied at once.
         */
        override fun setRotation(newRotation: Float) {

            val rotationLimit = 10
            rotationHistory.add(newRotation)
            if (rotationHistory.size > rotationLimit) {
                rotationHistory.removeAt(0)
            }

            if (targetRotation != newRotation && allElementsEqual(rotationHistory, newRotation)) {
                targetRotation = newRotation

                when {
                    // At 0° or 180° the original fit is used; at 90° or 270° the axes swap.
                    // Example: 1080 × 1920 and a 300 × 200 rect at 90°: 0.667 × 1920 = 1280 >
                    // 1080, so targetScale = 1080 / 200 = 5.4.
                    newRotation % 180 == 0f -> when {
                        aspectRatio * container.width < container.height -> targetScale = container.width.toFloat() / imageRect.width()
                        else -> targetScale = container.height.toFloat() / imageRect.height()
                    }
                    aspectRatio * container.height < container.width -> targetScale = container.height.toFloat() / imageRect.width()
                    else -> targetScale = container.width.toFloat() / imageRect.height()
                }
                // show then animates the image to the new rotation and scale.
                show()
            }
        }
    }

    companion object {

        /**
         * The keys are private, so onCreate only finds these extras on intents built by newIntent.
         */
        private const val EXTRA_IMAGE_URL = "extra_image_url"
        private const val EXTRA_SOURCE_URL = "extra_source_url"
        private const val EXTRA_IMAGE_RECT = "extra_image_rect"
        private const val EXTRA_BACKGROUND_COLOR = "extra_background_color"

        /**
         * Fills in every extra onCreate reads; the rect is passed as a Parcelable.
         */
        @JvmStatic
        fun newIntent(context: Context, imageUrl: String, sourceUrl: String, imageRect: Rect, backgroundColor: Int): Intent {
            val intent = Intent(context, ImagePopupActivity::class.java)
            intent.putExtra(EXTRA_IMAGE_URL, imageUrl)
            intent.putExtra(EXTRA_SOURCE_URL, sourceUrl)
            intent.putExtra(EXTRA_IMAGE_RECT, imageRect)
            intent.putExtra(EXTRA_BACKGROUND_COLOR, backgroundColor)
            return intent
        }
    }
}
