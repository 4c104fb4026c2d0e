package actions

import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.model.FlapObjectResult
import io.reactivex.rxjava3.core.Observable
import observers.ObserverAdapter

/**
 * Subscribes to the given request once the dialog is confirmed.
 */
class DialogResultListener(private val observable: Observable<FlapObjectResult<*>>) : DialogCallback() {
    override fun onPositiveClicked(dialog: DialogFragment) {
        // Nothing is sent until the dialog is confirmed; results are consumed by a no-op observer.
        observable.subscribe(ObserverAdapter())
    }
}
