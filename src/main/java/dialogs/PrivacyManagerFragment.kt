package dialogs

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * The app's dialog fragment: tells its [DialogCallback] when it is cancelled or dismissed.
 */
open class PrivacyManagerFragment : AppCompatDialogFragment() {
    var callback: DialogCallback? = null

    open fun setDialogCallback(callback: DialogCallback?) {
        this.callback = callback
    }

    fun show(activity: FragmentActivity, tag: String?) {
        show(activity.supportFragmentManager, tag)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callback?.onDismiss(this)
    }
}
