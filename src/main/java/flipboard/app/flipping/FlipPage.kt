package flipboard.app.flipping

import android.content.Context
import android.view.View
import android.widget.FrameLayout

typealias FlippingContainer = FlipPage

/**
 * Holds the view of one page while it is shown or flipped; flipProgress runs from 0 (flat) to 1
 * (turned over).
 */
open class FlipPage(context: Context, private val child: View) : FrameLayout(context) {
    var flipProgress: Float = 0f

    init {
        addView(child)
    }

    fun getChild(): View = child
}
