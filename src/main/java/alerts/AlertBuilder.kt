package alerts

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** An AlertDialog builder that also takes its title, message and buttons by resource id. */
class AlertBuilder(context: Context) : AlertDialog.Builder(context) {

    var titleId: Int = 0
        set(value) {
            field = value
            setTitle(value)
        }

    fun setTitleFromRes(@StringRes id: Int): AlertBuilder = apply { titleId = id }

    fun setMessageId(@StringRes id: Int): AlertBuilder = apply { setMessage(id) }

    fun setNeutralButtonId(@StringRes id: Int, listener: DialogInterface.OnClickListener?): AlertBuilder =
        apply { setNeutralButton(id, listener) }
}
