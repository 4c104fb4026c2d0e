/*
 * A progress bar in the platform's default style that shows ongoing activity rather than a fixed
 * amount.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The app's spinning progress indicator. */
class FLBusyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.progressBarStyle) :
    ProgressBar(context, attrs, defStyle) {
    init {
        isIndeterminate = true
    }
}
