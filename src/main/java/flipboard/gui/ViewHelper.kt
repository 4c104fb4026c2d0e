package flipboard.gui

import android.content.Context
import android.view.LayoutInflater

/**
 * Gives the inflater of the app context, for views made outside an activity.
 */
class ViewHelper(context: Context) {
    val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
}
