/*
 * Pushes one section's title and the title of its first item to every home-screen widget bound to
 * that section. The subscription is made when the object is constructed, and it redraws on the
 * main thread after each EndMarker update from the section. release disposes the subscription;
 * until it is called, the section's updates keep redrawing the widgets.
 */
package widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import app.common.PendingIntentFlags
import app.common.observeOnMainThread
import flipboard.service.Section
import flipboard.widget.FlipboardWidgetManager
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Keeps the home-screen widgets that show [section] up to date: they show the section's title and
 * its newest item, redrawn whenever the section finishes loading, and a tap opens the app.
 */
class WidgetHolder(private val context: Context, val section: Section) {
    /**
     * Property initializers and init blocks run in order, so this subscription exists before the
     * first update in init.
     */
    private val disposable: Disposable = section.updates
        .filter { it is Section.ItemUpdate.EndMarker }
        .observeOnMainThread()
        .subscribe { update() }

    init {
        update()
    }

    fun update() {
        val manager = AppWidgetManager.getInstance(context)
        val ids = FlipboardWidgetManager.instance.widgetIds.filter {
            FlipboardWidgetManager.instance.sectionIdForWidget(it) == section.remoteId
        }
        // When no widget shows this section, no views are built and nothing is sent.
        if (ids.isEmpty()) {
            return
        }
        val views = RemoteViews(context.packageName, android.R.layout.two_line_list_item)
        views.setTextViewText(android.R.id.text1, section.displayTitle)
        // A section with no items gets an empty second line.
        views.setTextViewText(android.R.id.text2, section.items.firstOrNull()?.strippedTitle ?: "")
        // If the package has no launch intent, the widgets are still updated but have no tap
        // action.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            val pendingIntent = PendingIntent.getActivity(context, 0, it, PendingIntentFlags.mutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))
            views.setOnClickPendingIntent(android.R.id.text1, pendingIntent)
            views.setOnClickPendingIntent(android.R.id.text2, pendingIntent)
        }
        manager.updateAppWidget(ids.toIntArray(), views)
    }

    fun release() {
        disposable.dispose()
    }
}
