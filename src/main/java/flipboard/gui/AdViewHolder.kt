package flipboard.gui

import android.view.View

/** Holds the view an ad is shown in. */
interface AdViewHolder<T : View> {
    val view: T
}
