package helpers

import android.content.Context

/**
 * Holds the application context for code that needs one without an activity.
 */
class ContextHelper(context: Context) {
    val context: Context = context.applicationContext ?: context
}
