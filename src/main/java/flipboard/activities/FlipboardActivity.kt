package flipboard.activities

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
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

    /** The app's manager, which the application made before any screen. */
    @JvmField
    val flipboardManager: FlipboardManager = FlipboardManager.instance

    /** Between onResume and onPause. */
    @JvmField
    var resumed = false

    @get:JvmName("isScreenResumed")
    val isResumed: Boolean get() = resumed

    /** How long the screen has been resumed in all, up to its last pause. */
    @JvmField
    var activeTimeMs: Long = 0

    /** When the screen was last resumed; 0 while it is paused. */
    @JvmField
    var resumeTime: Long = 0

    /** Whether the screen was opened from the Seneca launcher, as its intent says. */
    @JvmField
    var openedFromSeneca = false

    /** Between onStart and onStop. */
    @JvmField
    var visible = false
    val isVisible: Boolean get() = visible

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

    /** The toolbar of the screen: the one it gave, else the one its layout holds. */
    fun getToolbar(): FLToolbar? = screenToolbar ?: findViewById<View>(app.resources.R.id.toolbar) as? FLToolbar

    fun setToolbar(toolbar: FLToolbar?) {
        screenToolbar = toolbar
    }

    /** The view that pages are flipped in, if any; touch navigation applies to it. */
    private var flipView: View? = null
    @JvmField protected var swipeEnabled = true
    private var touchEnabled = true

    /** Called once a custom tab opened from this screen is left. */
    var tabSessionCallback: (() -> Unit)? = null

    /** The custom tabs session of this screen, while a browser that shows custom tabs is bound. */
    var customTabSession: androidx.browser.customtabs.CustomTabsSession? = null
        private set

    private val customTabConnection = object : androidx.browser.customtabs.CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: android.content.ComponentName, client: androidx.browser.customtabs.CustomTabsClient) {
            client.warmup(0)
            customTabSession = client.newSession(object : androidx.browser.customtabs.CustomTabsCallback() {
                override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                    if (navigationEvent == TAB_HIDDEN) runOnUiThread { tabSessionCallback?.invoke() }
                }
            })
        }

        override fun onServiceDisconnected(name: android.content.ComponentName) {
            customTabSession = null
        }
    }
    private var customTabServiceBound = false

    /** The screen's name in usage events; null when it is not tracked. */
    open fun getScreenName(): String? = null

    fun getUsageName(): String = getScreenName() ?: javaClass.simpleName

    /** The view model of this screen, if it has one. */
    open fun createViewModel(): Any? = null

    /** Called once, when the screen has been laid out and resumed for the first time. */
    open fun onUiReady() {}

    /** Back handling of the screen; true means it was handled and the activity stays. */
    open fun handleBackPress(): Boolean = false

    /** The screen's orientation: tablets follow the user's rotation setting, phones stay in portrait. */
    protected open fun applyOrientation() {
        requestedOrientation = if (FlipboardManager.instance.shouldUseTablet()) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** Hides the status bar while the "fullscreen" setting is on. */
    fun applyFullscreenFlag() {
        if (GlobalPrefs.getGlobalSharedPrefs().getBoolean("fullscreen", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    fun setBottomSheetEnabled(enabled: Boolean) {
        bottomSheetEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchedByFlipboard = launchedByFlipboard || intent?.getBooleanExtra("launched_by_flipboard_activity", false) == true
        openedFromSeneca = intent?.getBooleanExtra("opened_from_seneca", false) == true
        applyOrientation()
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
        visible = true
        // Bound from the first start until the screen is destroyed, so that the session outlives
        // the stop that opening a tab causes and hears when the tab is left.
        if (!customTabServiceBound) androidx.browser.customtabs.CustomTabsClient.getPackageName(this, null)?.let {
            customTabServiceBound = androidx.browser.customtabs.CustomTabsClient.bindCustomTabsService(this, it, customTabConnection)
        }
    }

    override fun onStop() {
        visible = false
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        resumeTime = System.currentTimeMillis()
        applyFullscreenFlag()
        if (!uiReady) {
            uiReady = true
            window.decorView.post { if (!isFinishing) onUiReady() }
        }
    }

    override fun onPause() {
        resumed = false
        if (resumeTime > 0) {
            activeTimeMs += System.currentTimeMillis() - resumeTime
        }
        resumeTime = 0
        super.onPause()
    }

    override fun onDestroy() {
        destroyed.onNext(Unit)
        dismissProgressDialog()
        synchronized(liveActivities) { liveActivities.removeAll { it.get() == null || it.get() === this } }
        if (customTabServiceBound) {
            unbindService(customTabConnection)
            customTabServiceBound = false
            customTabSession = null
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The listener registered last hears the press first.
        for (listener in backPressListeners.reversed()) {
            if (listener.onPressBack()) return
        }
        if (!handleBackPress()) {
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
    protected open fun onAfterBack() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /** Where the screen was opened from, as its intent says. */
    protected open fun getNavigationSource(): String? = intent?.getStringExtra("extra_nav_from")

    /** The view that holds the screen's content. */
    open fun getContentViewRoot(): View = rootView

    /** Leaves the screen by going back: it finishes with the backward transition. */
    fun goBack() {
        finish()
        onAfterBack()
    }

    fun setFlipView(view: View?) {
        flipView = view
        view?.isEnabled = swipeEnabled || touchEnabled
    }

    /** Options for the screen's progress dialog; show() puts it up, dismissProgressDialog() takes it down. */
    inner class ProgressOptions {
        @StringRes
        private var titleId = 0
        @StringRes
        private var messageId = 0
        private var cancelable = true

        fun setTitle(@StringRes id: Int) = apply { titleId = id }
        fun setMessage(@StringRes id: Int) = apply { messageId = id }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        private var indeterminate = true
        fun setIndeterminate(indeterminate: Boolean) = apply { this.indeterminate = indeterminate }

        fun show(): ProgressDialog {
            dismissProgressDialog()
            val dialog = ProgressDialog(this@FlipboardActivity, messageId).setTitle(titleId)
            dialog.isCancelable = cancelable
            dialog.setIndeterminate(indeterminate)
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
