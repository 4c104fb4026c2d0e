package flipboard.activities

import android.content.Context
import android.view.OrientationEventListener
import android.view.View

/**
 * Turns [view] so that it stays upright while the device is turned: the device orientation is
 * rounded to a quarter turn (clockwise) and added to the display rotation the screen started with
 * ([initialRotation], in degrees, counter-clockwise), and the view turns back by that much, between
 * -90 and 180 degrees.
 */
class RotationListener(private val initialRotation: Int, private val view: View, context: Context) : OrientationEventListener(context) {

    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return
        }
        val quarterTurn = (orientation + 45) / 90 * 90 % 360
        var rotation = (720 - quarterTurn - initialRotation) % 360
        if (rotation > 180) {
            rotation -= 360
        }
        view.rotation = rotation.toFloat()
    }
}
