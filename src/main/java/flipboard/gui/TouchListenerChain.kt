package flipboard.gui

import android.view.MotionEvent
import android.view.View

/**
 * Hands each touch event to its listeners in order until one consumes it, so earlier listeners
 * take priority over later ones.
 */
class TouchListenerChain(private vararg val listeners: View.OnTouchListener) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean = listeners.any { it.onTouch(v, event) }
}
