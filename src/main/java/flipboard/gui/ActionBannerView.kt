/*
 * A custom ConstraintLayout that inflates its own banner layout into itself when constructed. It
 * exposes a title text view, a description text view and two icon buttons, each bound through
 * ViewBindings.bindView to a child of that inflated layout by resource id.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK

class ActionBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    val titleTextView: TextView by ViewBindings.bindView(this, IdRes.Q3)
    val descriptionTextView: TextView by ViewBindings.bindView(this, IdRes.P3)
    val actionButtonPrimary: IconButton by ViewBindings.bindView(this, IdRes.N3)
    val actionButtonSecondary: IconButton by ViewBindings.bindView(this, IdRes.O3)

    init {
        // Inflating with this view as the root attaches the layout's children directly to this
        // view, so the view ids bound above resolve among them.
        LayoutInflater.from(context).inflate(ResourceIdsK.D0, this)
    }
}
