package actions

import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.model.FlapObjectResult
import jk.m_2
import observers.ObserverAdapter

/**
 * Subscribes to the given request once the dialog is confirmed.
 */
class DialogResultListener(private val observable: m_2<FlapObjectResult<*>>) : DialogCallback() {
    override fun onPositiveClicked(dialog: DialogFragment) {
        // Nothing is sent until the dialog is confirmed; results are consumed by a no-op observer.
        observable.a(ObserverAdapter())
    }
}
