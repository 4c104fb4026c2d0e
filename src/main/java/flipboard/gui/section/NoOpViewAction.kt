/*
 * A shared (View) -> Unit that ignores its view and does nothing.
 */
package flipboard.gui.section

import android.view.View

object NoOpViewAction : (View) -> Unit {
    override fun invoke(it: View) = Unit
}
