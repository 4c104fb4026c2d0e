package flipboard.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.google.android.material.snackbar.Snackbar
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Helpers for images and files, short messages, traces and the ids and strings the app reports.
 */
object BitmapUtil {
    private const val TAG = "BitmapUtil"

    @JvmStatic
    fun log(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun trace(message: String) {
        Log.v(TAG, "trace: $message")
    }

    @JvmStatic
    fun beginTrace(message: String) {
        Log.v(TAG, "begin: $message")
    }

    /** Reports, without failing, a call made off the main thread. */
    @JvmStatic
    fun checkMainThread(where: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(TAG, "$where called off the main thread", IllegalStateException(where))
        }
    }

    @JvmStatic
    fun showToast(view: View, text: CharSequence, duration: Int) {
        Snackbar.make(view, text, duration).show()
    }

    @JvmStatic
    fun showToast(view: View, activity: Activity, textRes: Int, action: View.OnClickListener?) {
        Snackbar.make(view, activity.getString(textRes), Snackbar.LENGTH_SHORT).apply { this.view.setOnClickListener(action) }.show()
    }

    @JvmStatic
    fun showMessage(view: View, activity: Activity, text: CharSequence, duration: Int) {
        Snackbar.make(view, text, duration).show()
    }

    @JvmStatic
    fun showMessageWithAction(view: View, activity: Activity, textRes: Int, actionRes: Int, action: (View) -> Unit) {
        Snackbar.make(view, activity.getString(textRes), Snackbar.LENGTH_LONG)
            .setAction(actionRes) { action(it) }
            .show()
    }

    /** Styles the button for its background: inverted over an image, plain otherwise. A dimmed button is half transparent. */
    @JvmStatic
    fun setImageOrHide(view: View, inverted: Boolean, dimmed: Boolean) {
        view.isActivated = inverted
        view.alpha = if (dimmed) 0.5f else 1f
    }

    /** Inverted buttons sit on a dark background; a selected button is fully opaque. */
    @JvmStatic
    fun applyButtonStyle(button: ImageView, inverted: Boolean, selected: Boolean) {
        button.isSelected = selected
        button.isActivated = inverted
        button.imageAlpha = if (selected || inverted) 255 else 204
    }

    @JvmStatic
    fun getLayoutDirection(language: String?): Int {
        if (language.isNullOrEmpty()) {
            return View.LAYOUT_DIRECTION_LOCALE
        }
        return if (TextUtils.getLayoutDirectionFromLocale(Locale(language)) == View.LAYOUT_DIRECTION_RTL) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    }

    @JvmStatic
    fun formatFlipboardAndroidUserAgent(defaultUserAgent: String?): String {
        val manager = FlipboardManager.requireInstance()
        val device = if (manager.isTablet) "tablet" else "phone"
        return "${defaultUserAgent.orEmpty()} Flipboard/${manager.versionDescription} (Android ${Build.VERSION.RELEASE}; $device)".trim()
    }

    /** Keeps letters, digits and the characters of ids and urls; anything else becomes "_". */
    @JvmStatic
    fun sanitize(value: String?): String? = value?.replace(Regex("[^A-Za-z0-9_.:/%+=-]"), "_")

    /** The magazine id is the last part of a magazine's remote id. */
    @JvmStatic
    fun extractMagazineId(remoteId: String?): String? = remoteId?.substringAfterLast("%2F")?.substringAfterLast('/')

    @JvmStatic
    fun getMasterRemoteId(remoteId: String?): String? = remoteId?.removePrefix("auth/")

    @JvmStatic
    fun findMagazineTarget(section: Section, item: FeedItem?): String? =
        section.meta.magazineTarget ?: FlipboardManager.requireInstance().getUser().findMagazineByRemoteId(section.remoteId)?.magazineTarget

    @JvmStatic
    fun logMagazineCreated(magazine: Magazine, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.magazine_id, getMasterRemoteId(magazine.remoteid))
            .set(UsageEvent.CommonEventData.magazine_name, magazine.title)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    /** True when the device language is other than English. */
    @JvmStatic
    fun hasOwnLocale(): Boolean = Locale.getDefault().language != Locale.ENGLISH.language

    /** Reads the image at path, scaled down by powers of two until it fits maxBytes as a JPEG file. */
    @JvmStatic
    @Throws(IOException::class)
    fun resizeImage(context: Context, path: String, maxBytes: Int): String {
        val source = File(path)
        if (source.length() <= maxBytes) {
            return path
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = 1
        var target: File
        do {
            options.inSampleSize *= 2
            val bitmap = BitmapFactory.decodeFile(path, options) ?: throw IOException("Can't decode $path")
            target = File(context.cacheDir, "resized_" + source.name)
            saveToFile(bitmap, target)
            bitmap.recycle()
        } while (target.length() > maxBytes && options.inSampleSize < 64)
        return target.absolutePath
    }

    @JvmStatic
    @Throws(IOException::class)
    fun saveToFile(bitmap: Bitmap, file: File) {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun saveBitmap(bitmap: Bitmap, file: File) {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The file path of a content or file uri, or null when it has none. */
    @JvmStatic
    fun getPath(uri: Uri, context: Context): String? {
        if (uri.scheme == "file") {
            return uri.path
        }
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Empties the app's cache directory. */
    @JvmStatic
    fun clearCache() {
        FlipboardManager.requireInstance().appContext.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
