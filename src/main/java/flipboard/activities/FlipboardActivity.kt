package flipboard.activities

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.flipboard.bottomsheet.BottomSheetLayout
import dialogs.DialogBuilder
import dialogs.ProgressDialog
import flipboard.gui.FlipToast
import flipboard.gui.actionbar.FLToolbar
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.subjects.PublishSubject
import java.lang.ref.WeakReference

/**
 * The base of the app's screens: tracks the live activities and whether this one is resumed,
 * hosts the bottom sheet, the toaster, progress and info dialogs, back-press listeners, results
 * of activities started with a callback, and permission requests.
 */
open class FlipboardActivity : AppCompatActivity() {

    /** Hears a back press before the activity does; true means it was handled. */
    fun interface BackPressListener {
        fun onPressBack(): Boolean
    }

    /** Gets the result of an activity started with [startActivityWithCallback]. */
    fun interface ActivityResultCallback {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    companion object {
        @JvmField
        val LOG: FlipLog = FlipLog.getLogger("activities")

        private val liveActivities = ArrayList<WeakReference<FlipboardActivity>>()

        /** Runs [action] on every live activity of [type]. */
        @JvmStatic
        fun <T : FlipboardActivity> forEachActivity(type: Class<T>, action: (T) -> Unit) {
            val activities = synchronized(liveActivities) { liveActivities.mapNotNull { it.get() } }
            activities.filter { type.isInstance(it) }.forEach { action(type.cast(it)!!) }
        }
    }

    /** Set when another screen of this app started this one. */
    @JvmField
    var launchedByFlipboard = false

    var isResumed = false
        private set

    /** Between onStart and onStop. */
    var isVisible = false
        private set

    private var uiReady = false

    private val backPressListeners = ArrayList<BackPressListener>()
    private val resultCallbacks = HashMap<Int, ActivityResultCallback>()
    private val permissionResults = HashMap<Int, PublishSubject<Boolean>>()
    private var nextPermissionRequest = 1

    private var bottomSheetEnabled = false
    private var progressDialog: ProgressDialog? = null

    /** The toaster bound to this screen. */
    val sharePanel: FlipToast by lazy { FlipToast(this) }
    val toaster: FlipToast get() = sharePanel

    /** The bottom sheet holding the content, when [setBottomSheetEnabled] was set before setContentView. */
    lateinit var bottomSheet: BottomSheetLayout
        private set
    val bottomSheetLayout: BottomSheetLayout get() = bottomSheet

    /** The view given to setContentView. */
    lateinit var rootView: View
        private set

    private var screenToolbar: FLToolbar? = null

    /** The toolbar of the screen, once it has given one. */
    fun getToolbar(): FLToolbar? = screenToolbar

    fun setToolbar(toolbar: FLToolbar?) {
        screenToolbar = toolbar
    }

    /** The view that pages are flipped in, if any; touch navigation applies to it. */
    private var flipView: View? = null
    protected var swipeEnabled = true
    private var touchEnabled = true

    /** Called once a custom tab opened from this screen is left. */
    var tabSessionCallback: (() -> Unit)? = null

    /** The screen's name in usage events; null when it is not tracked. */
    open fun getScreenName(): String? = null

    fun getUsageName(): String = getScreenName() ?: javaClass.simpleName

    /** The view model of this screen, if it has one. */
    open fun createViewModel(): Any? = null

    /** Called once, when the screen has been laid out and resumed for the first time. */
    open fun onUiReady() {}

    /** Back handling of the screen; true means it was handled and the activity stays. */
    open fun onBackPressed2(): Boolean = false

    fun setBottomSheetEnabled(enabled: Boolean) {
        bottomSheetEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchedByFlipboard = launchedByFlipboard || intent?.getBooleanExtra("launched_by_flipboard_activity", false) == true
        synchronized(liveActivities) { liveActivities.add(WeakReference(this)) }
    }

    override fun setContentView(layoutResID: Int) {
        setContentView(layoutInflater.inflate(layoutResID, FrameLayout(this), false))
    }

    override fun setContentView(view: View) {
        rootView = view
        if (bottomSheetEnabled) {
            bottomSheet = BottomSheetLayout(this)
            bottomSheet.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            super.setContentView(bottomSheet)
        } else {
            super.setContentView(view)
        }
    }

    override fun onStart() {
        super.onStart()
        isVisible = true
    }

    override fun onStop() {
        isVisible = false
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        if (!uiReady) {
            uiReady = true
            window.decorView.post { if (!isFinishing) onUiReady() }
        }
    }

    override fun onPause() {
        isResumed = false
        super.onPause()
    }

    override fun onDestroy() {
        destroyed.onNext(Unit)
        dismissProgressDialog()
        synchronized(liveActivities) { liveActivities.removeAll { it.get() == null || it.get() === this } }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The listener registered last hears the press first.
        for (listener in backPressListeners.reversed()) {
            if (listener.onPressBack()) return
        }
        if (!onBackPressed2()) {
            super.onBackPressed()
        }
    }

    fun registerBackPressListener(listener: BackPressListener) {
        if (listener !in backPressListeners) backPressListeners.add(listener)
    }

    fun unregisterBackPressListener(listener: BackPressListener) {
        backPressListeners.remove(listener)
    }

    fun addBackPressListener(listener: BackPressListener) = registerBackPressListener(listener)

    fun removeBackPressListener(listener: BackPressListener) = unregisterBackPressListener(listener)

    fun startActivityWithCallback(intent: Intent, requestCode: Int, callback: ActivityResultCallback) {
        startActivityWithCallbackAndOptions(intent, requestCode, callback, null)
    }

    fun startActivityWithCallbackAndOptions(intent: Intent, requestCode: Int, callback: ActivityResultCallback, options: Bundle?) {
        resultCallbacks[requestCode] = callback
        intent.putExtra("launched_by_flipboard_activity", true)
        startActivityForResult(intent, requestCode, options)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultCallbacks.remove(requestCode)?.onActivityResult(requestCode, resultCode, data)
    }

    /** Emits whether [permission] is granted, asking the user when it is not yet. */
    fun requestPermission(permission: String): Observable<Boolean> {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true)
        }
        val requestCode = nextPermissionRequest++
        val result = PublishSubject.create<Boolean>()
        permissionResults[requestCode] = result
        requestPermissions(arrayOf(permission), requestCode)
        return result.take(1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionResults.remove(requestCode)?.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    /** Sets which of swipe and touch navigation the flip view takes. */
    fun applyNavigationState(swipe: Boolean, touch: Boolean) {
        swipeEnabled = swipe
        touchEnabled = touch
        flipView?.isEnabled = swipe || touch
    }

    /** Gives the flip view back full swipe and touch navigation. */
    fun restoreTouchState() = applyNavigationState(swipe = true, touch = true)

    private val destroyed = PublishSubject.create<Unit>()

    /** Ties streams to this screen: they end when it is destroyed. */
    inner class LifecycleHelper {
        fun <T : Any> bindTransformer(): ObservableTransformer<T, T> = ObservableTransformer { it.takeUntil(destroyed) }
    }

    val lifecycleHelper = LifecycleHelper()

    /** A carousel on screen takes the horizontal gestures: the flip view keeps only what is given. */
    fun enterCarouselMode(swipe: Boolean, touch: Boolean) = applyNavigationState(swipe, touch)

    fun exitCarouselMode() = restoreTouchState()

    /** Called after the screen finished by going back: the backward transition. */
    open fun onAfterBack() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    fun setFlipView(view: View?) {
        flipView = view
        view?.isEnabled = swipeEnabled || touchEnabled
    }

    /** Options for the screen's progress dialog; show() puts it up, dismissProgressDialog() takes it down. */
    inner class ProgressOptions {
        @StringRes
        private var messageId = 0
        private var cancelable = true

        fun setTitle(@StringRes id: Int) = apply { messageId = id }
        fun setMessage(@StringRes id: Int) = apply { messageId = id }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun show(): ProgressDialog {
            dismissProgressDialog()
            val dialog = ProgressDialog(this@FlipboardActivity, messageId)
            dialog.isCancelable = cancelable
            progressDialog = dialog
            if (!isFinishing && !supportFragmentManager.isStateSaved) dialog.show(supportFragmentManager, "progress")
            return dialog
        }

        /** Shows the progress while the stream runs and takes it down when it ends. */
        fun <T : Any> toTransformer(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
            upstream.doOnSubscribe { show() }.doFinally { dismissProgressDialog() }
        }
    }

    fun createProgressOptions(): ProgressOptions = ProgressOptions()

    fun dismissProgressDialog() {
        progressDialog?.let { if (it.isAdded) it.dismissAllowingStateLoss() }
        progressDialog = null
    }

    /** A dialog with a title and one button that closes it. */
    fun createInfoDialog(@StringRes titleId: Int, @StringRes closeButtonTitleId: Int): DialogBuilder =
        DialogBuilder().setTitle(titleId).setPositiveButton(closeButtonTitleId)

    /** Shows the alert unless the screen is going away. */
    fun showAlertSafely(builder: AlertDialog.Builder): AlertDialog? =
        if (isFinishing || isDestroyed) null else builder.show()

    fun showDialogSafely(dialog: Dialog) {
        if (!isFinishing && !isDestroyed) dialog.show()
    }

    fun showDialogSafely(dialog: DialogFragment) {
        if (!isFinishing && !supportFragmentManager.isStateSaved) dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
    }

    fun dismissDialog(dialog: Dialog?) {
        if (dialog != null && dialog.isShowing && !isDestroyed) dialog.dismiss()
    }

    fun dismissDialog(dialog: DialogFragment?) {
        if (dialog != null && dialog.isAdded) dialog.dismissAllowingStateLoss()
    }

    override fun startActivity(intent: Intent?) {
        intent?.putExtra("launched_by_flipboard_activity", true)
        super.startActivity(intent)
    }
}
