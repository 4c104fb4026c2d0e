package app.common

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.util.Log
import android.util.Patterns
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * View, screen and context helpers shared by the screens: unit conversion, screen size, keyboard,
 * system UI, javascript, text and intent helpers.
 */
object ViewUtils {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Metrics of the whole display, independent of any window. */
    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dpToPx(dp, context)

    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())

    @JvmStatic
    fun dpToPxForActivity(dp: Float, activity: Activity?): Int =
        if (activity != null) dpToPx(dp, activity) else dpToPx(dp)

    /** Converts [dp] to pixels, never more than [height]. */
    @JvmStatic
    fun dpToPxWithinHeight(dp: Float, height: Int): Int = min(dpToPx(dp), height)

    @JvmStatic
    fun dpToPxWithinHeight(dp: Int, height: Int): Int = dpToPxWithinHeight(dp.toFloat(), height)

    @JvmStatic
    fun scaledDpToPx(dp: Float): Int = dpToPx(dp)

    @JvmStatic
    fun scaledDpToPxWithinHeight(dp: Float, height: Int): Int = dpToPxWithinHeight(dp, height)

    /**
     * The scale that fits an image of the given size (in dp) within the screen, never enlarging it.
     */
    @JvmStatic
    fun imageScale(width: Int, height: Int): Float {
        if (width <= 0 || height <= 0) return 1f
        val screenWidthDp = screenWidth() / displayMetrics.density
        val screenHeightDp = screenHeight() / displayMetrics.density
        return min(1f, min(screenWidthDp / width, screenHeightDp / height))
    }

    /** Converts a size in dp to pixels for the given activity's display. */
    @JvmStatic
    fun scaleDimension(dp: Int, activity: Activity?): Int = dpToPxForActivity(dp.toFloat(), activity)

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun pxToDp(px: Float, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun toDp(px: Int, context: Context): Int = pxToDp(px, context)

    @JvmStatic
    fun screenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun screenHeight(): Int = displayMetrics.heightPixels

    @JvmStatic
    fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenWidth(): Int = screenWidth()

    @JvmStatic
    fun getScreenHeight(): Int = screenHeight()

    /** A card takes the screen height less the status bar. */
    @JvmStatic
    fun cardHeight(): Int = screenHeight() - getStatusBarHeight(null)

    /** Bottom sheets peek at a third of the screen. */
    @JvmStatic
    fun getPeekTranslation(): Float = screenHeight() / 3f

    /** A bottom sheet peeks at most two thirds of the screen. */
    @JvmStatic
    fun getMaxPeekHeight(): Int = screenHeight() * 2 / 3

    /** Lines of item text that fit a screen-tall column at the default text size. */
    @JvmStatic
    fun getMaxItemLines(): Int = (screenHeight() / (displayMetrics.scaledDensity * 20f)).toInt()

    /** Lines of header text that fit a screen-tall column at the header text size. */
    @JvmStatic
    fun getMaxHeaderLines(): Int = (screenHeight() / (displayMetrics.scaledDensity * 28f)).toInt()

    /**
     * The width (in dp) an ad gets: the full screen width, or null when ads are prepared ahead
     * ([adPrep] below zero means none is).
     */
    @JvmStatic
    fun getAdWidthFor(adPrep: Int, activity: Activity?): Int? {
        if (adPrep < 0) return null
        val width = activity?.resources?.displayMetrics?.widthPixels ?: screenWidth()
        val density = activity?.resources?.displayMetrics?.density ?: displayMetrics.density
        return (width / density).toInt()
    }

    @SuppressLint("InternalInsetResource", "DiscouragedApi")
    @JvmStatic
    fun getStatusBarHeight(context: Context?): Int {
        val resources = context?.resources ?: Resources.getSystem()
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    @JvmStatic
    fun getDisplayRotation(context: Context): Int {
        @Suppress("DEPRECATION")
        return (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.rotation ?: Surface.ROTATION_0
    }

    /** The orientation that the device's natural rotation gives the current configuration. */
    @JvmStatic
    fun getSystemPreferredOrientation(context: Context): Int =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

    @JvmStatic
    fun isTabletLayout(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    /** Blends [color1] into [color2]: ratio 1 gives color1, 0 gives color2. */
    @JvmStatic
    fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
        val inverse = 1f - ratio
        return Color.argb(
            (Color.alpha(color1) * ratio + Color.alpha(color2) * inverse).toInt(),
            (Color.red(color1) * ratio + Color.red(color2) * inverse).toInt(),
            (Color.green(color1) * ratio + Color.green(color2) * inverse).toInt(),
            (Color.blue(color1) * ratio + Color.blue(color2) * inverse).toInt()
        )
    }

    @JvmStatic
    fun blendColors(color1: Int, color2: Int): Int = blendColors(color1, color2, 0.5f)

    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        activity ?: return
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun hideKeyboard(context: Context?) {
        (findActivity(context) as? Activity)?.let { hideKeyboard(it) }
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity?) = hideKeyboard(activity)

    @JvmStatic
    fun showKeyboard(context: Context, view: View, flags: Int) {
        view.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(view, flags)
    }

    @JvmStatic
    fun showSoftKeyboard(context: Context, view: View, flags: Int) = showKeyboard(context, view, flags)

    @Suppress("DEPRECATION")
    @JvmStatic
    fun hideSystemUi(activity: Activity) {
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun showSystemUi(activity: Activity) {
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    @JvmStatic
    fun evaluateJavascript(webView: WebView?, script: String) {
        webView?.evaluateJavascript(script, null)
    }

    @JvmStatic
    fun runJavascript(webView: WebView?, script: String) = evaluateJavascript(webView, script)

    @JvmStatic
    fun setLayerType(view: View?, layerType: Int) {
        view?.setLayerType(layerType, null)
    }

    @JvmStatic
    fun setText(view: TextView?, text: CharSequence?) {
        view?.text = text
    }

    /** Shows [text] in [view], or hides the view (GONE) when there is none. */
    @JvmStatic
    fun setTextOrGone(view: TextView?, text: CharSequence?) {
        view ?: return
        if (text.isNullOrEmpty()) {
            view.visibility = View.GONE
        } else {
            view.text = text
            view.visibility = View.VISIBLE
        }
    }

    @JvmStatic
    fun setTextOrHide(view: TextView?, text: CharSequence?) = setTextOrGone(view, text)

    @JvmStatic
    fun fromHtml(html: String?): Spanned = Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_LEGACY)

    @JvmStatic
    fun concat(vararg parts: Any?): String = parts.joinToString("") { it?.toString() ?: "" }

    /** Makes [paint] draw text smoothly in the theme's primary text color. */
    @JvmStatic
    fun applyTextStyle(context: Context, paint: Paint) {
        paint.isAntiAlias = true
        val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
        paint.color = attrs.getColor(0, Color.BLACK)
        attrs.recycle()
    }

    /** A horizontal shake, e.g. for invalid input; call start() on the result. */
    @JvmStatic
    fun shake(view: View): Animator =
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f).setDuration(500)

    /** A short fade-in pulse that draws attention to [view]; call start() on the result. */
    @JvmStatic
    fun animate(view: View): Animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0.3f, 1f).setDuration(300)

    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text ?: ""))
    }

    @JvmStatic
    fun createFile(context: Context, directory: String, name: String): File {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, directory)
        dir.mkdirs()
        return File(dir, name)
    }

    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** True when the app was installed from a bundle, i.e. it has split APKs. */
    @JvmStatic
    fun isAppBundle(context: Context): Boolean {
        val info: ApplicationInfo = context.applicationInfo
        return !info.splitSourceDirs.isNullOrEmpty()
    }

    /**
     * An intent that opens [url] in an installed app other than this one ([ownPackage]), a
     * browser or a package in [blacklist]; null when there is none.
     */
    @JvmStatic
    fun getAppIntentForUrl(context: Context, url: String, ownPackage: String?, blacklist: Collection<String>?): Intent? {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        val browsers = context.packageManager
            .queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com")), 0)
            .map { it.activityInfo.packageName }.toSet()
        val target = context.packageManager.queryIntentActivities(intent, 0)
            .map { it.activityInfo.packageName }
            .firstOrNull { it != ownPackage && it !in browsers && (blacklist == null || it !in blacklist) } ?: return null
        return intent.setPackage(target)
    }

    @JvmStatic
    fun openInExternalApp(context: Context, intent: Intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Log.w("ViewUtils", "no app for $intent")
        }
    }

    @JvmStatic
    fun openInExternalApp(context: Context, uri: Uri) = openInExternalApp(context, Intent(Intent.ACTION_VIEW, uri))

    @JvmStatic
    fun openUri(context: Context, uri: Uri) = openInExternalApp(context, uri)

    /** The URLs found in [text], from [start]. */
    @JvmStatic
    fun getUrlsFromText(text: CharSequence, start: Int): List<String> {
        val matcher = Patterns.WEB_URL.matcher(text)
        val urls = ArrayList<String>()
        var from = start
        while (from <= text.length && matcher.find(from)) {
            urls.add(matcher.group())
            from = matcher.end()
        }
        return urls
    }

    /** The default web user agent, paired with whether it came from the system (false: fallback). */
    @JvmStatic
    fun userAgentPair(context: Context): Pair<String?, Boolean> = try {
        Pair(WebSettings.getDefaultUserAgent(context), true)
    } catch (e: Exception) {
        Pair(System.getProperty("http.agent"), false)
    }

    @JvmStatic
    fun getUserAgent(context: Context): Pair<String?, Boolean> = userAgentPair(context)

    @JvmStatic
    fun findActivity(context: Context?): Context? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return current
    }

    @JvmStatic
    fun unwrapContext(context: Context?): Activity? = findActivity(context) as? Activity

    @JvmStatic
    fun getActivityContext(context: Context?): Activity? = unwrapContext(context)

    /** The nearest ancestor of [view] of type [type], or null. */
    @JvmStatic
    fun <T> findParent(view: View, type: Class<T>): T? {
        var parent = view.parent
        while (parent != null) {
            if (type.isInstance(parent)) return type.cast(parent)
            parent = parent.parent
        }
        return null
    }

    /** Puts [replacement] where [target] is in its parent, with target's layout params. */
    @JvmStatic
    fun replaceView(target: View, replacement: View, keepParams: Boolean) {
        val parent = target.parent as? ViewGroup ?: return
        val index = parent.indexOfChild(target)
        (replacement.parent as? ViewGroup)?.removeView(replacement)
        parent.removeViewAt(index)
        if (keepParams) parent.addView(replacement, index, target.layoutParams) else parent.addView(replacement, index)
    }

    /** Fills [out] with [view]'s position relative to [ancestor]. */
    @JvmStatic
    fun getRelativeLocation(view: View, ancestor: View, out: IntArray) {
        val viewLocation = IntArray(2)
        val ancestorLocation = IntArray(2)
        view.getLocationInWindow(viewLocation)
        ancestor.getLocationInWindow(ancestorLocation)
        out[0] = viewLocation[0] - ancestorLocation[0]
        out[1] = viewLocation[1] - ancestorLocation[1]
    }

    @JvmStatic
    fun isEventInRect(event: MotionEvent, rect: Rect): Boolean = rect.contains(event.rawX.toInt(), event.rawY.toInt())

    @JvmStatic
    fun isEventInView(event: MotionEvent, view: View): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val rect = Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        return isEventInRect(event, rect)
    }

    @JvmStatic
    fun isVisible(view: View?): Boolean = view != null && view.isShown && view.getGlobalVisibleRect(Rect())

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun runOnMainThread(runnable: Runnable) {
        if (isMainThread()) runnable.run() else mainHandler.post(runnable)
    }

    @JvmStatic
    fun runDelayed(delayMillis: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    @JvmStatic
    fun trace(message: String?) {
        Log.d("trace", message ?: "", Throwable())
    }
}

/** The boolean value of the theme attribute [attrResId]; false when the theme does not set it. */
fun Context.getBooleanAttribute(attrResId: Int): Boolean = getThemeBoolean(attrResId)
