package flipboard.gui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Short messages over the screen: plain, success and error ones. Shown on the main thread
 * whichever thread asks.
 */
class FlipToast @JvmOverloads constructor(private val context: Context, private val message: CharSequence? = null) {

    companion object {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun show(context: Context, message: CharSequence?) = FlipToast(context).show(message)

        @JvmStatic
        fun showToast(context: Context, message: CharSequence?) = FlipToast(context).show(message)

        @JvmStatic
        fun showError(context: Context, message: CharSequence?) = FlipToast(context).showError(message)

        @JvmStatic
        fun error(context: Context, message: CharSequence?) = showError(context, message)

        @JvmStatic
        fun showSuccess(context: Context, message: CharSequence?) = FlipToast(context).showSuccess(message)

        @JvmStatic
        fun success(context: Context, message: CharSequence?) = showSuccess(context, message)
    }

    /** Shows the message this toast was made with. */
    fun show() = show(message)

    fun show(message: CharSequence?) {
        if (message.isNullOrEmpty()) return
        val appContext = context.applicationContext ?: context
        val post = Runnable { Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) post.run() else mainHandler.post(post)
    }

    fun showToast(message: CharSequence?) = show(message)

    fun showMessage(message: CharSequence?) = show(message)

    fun showSuccess(message: CharSequence?) = show(message)

    fun showError(message: CharSequence?) = show(message)

    fun showErrorMessage(message: CharSequence?) = showError(message)

    /** An error with an icon; 0 is the default error icon (toasts show the text alone). */
    fun showError(iconId: Int, message: CharSequence?) = showError(message)
}
