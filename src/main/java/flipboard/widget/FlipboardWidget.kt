package flipboard.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import flipboard.app.CoreInitializer

/**
 * A home-screen widget showing a section (cover stories unless another is stored for it); the
 * widget manager keeps one holder per section that draws it.
 */
open class FlipboardWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        CoreInitializer.initialize(context)
        FlipboardWidgetManager.instance.startObserving()
        for (id in appWidgetIds) {
            // A holder that already exists for the section draws the new widget too.
            FlipboardWidgetManager.instance.getOrCreateWidget(context, id).update()
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        CoreInitializer.initialize(context)
        FlipboardWidgetManager.instance.onWidgetsRemoved(appWidgetIds)
    }
}
