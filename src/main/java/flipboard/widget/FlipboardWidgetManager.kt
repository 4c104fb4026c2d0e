/*
 * Keeps a list of WidgetHolder objects for the medium and small home-screen widgets, one per
 * section, and schedules their periodic refresh through AlarmManager. Constructing the manager
 * stores it as the companion instance and subscribes to SectionsRepository. Each emission rebuilds
 * a single cover-stories holder and points every widget id at that section in the "widget_state"
 * preferences. getOrCreateWidget reuses or adds holders by section id. onWidgetsRemoved drops
 * unused ones and disposes the subscription once none remain, while AlarmReceiver and
 * scheduleUpdates drive the repeating refresh alarm.
 */
package flipboard.widget

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import app.common.PendingIntentFlags
import app.common.getStringPref
import app.resources.R.string as StringRes
import flipboard.app.CoreInitializer
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.util.FlipLog
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.disposables.Disposable
import sections.SectionsRepository
import widgets.WidgetHolder

/**
 * Manages "named" widgets (based on contents of whichever Section they are tied
 * to) and their updates.
 */
class FlipboardWidgetManager(private val context: Context) {
    val log = FlipLog.create("widget")
    private val widgets: MutableList<WidgetHolder> = mutableListOf()
    private var sectionsDisposable: Disposable? = null

    /**
     * Medium ids come first, then small ids; the array is empty when no widget of either kind is
     * placed.
     */
    val widgetIds: IntArray
        get() {
            val mediumIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, FlipboardWidgetMedium::class.java.name))
            val smallIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, FlipboardWidgetSmall::class.java.name))
            return mediumIds + smallIds
        }

    init {
        instance = this
        addSectionsObserver()
    }

    /**
     * Every holder is released before the list is cleared. When any widget exists, one
     * cover-stories holder replaces them all, and each id's "<id>Section" preference is
     * overwritten, so per-widget section choices reset to cover stories.
     */
    private fun refreshWidgets() {
        for (w in widgets) {
            w.release()
        }
        widgets.clear()
        val ids = widgetIds
        if (ids.isNotEmpty()) {
            val cs = FlipboardManager.instance.user.coverStories
            widgets.add(WidgetHolder(context, cs))
            for (i in ids) {
                widgetSharedPrefs.edit().putString(i.toString() + "Section", FlipboardManager.instance.user.coverStories.remoteId).apply()
            }
        }
    }

    private fun addSectionsObserver() {
        // The null check keeps init and startObserving from subscribing twice; it becomes null
        // again only when onWidgetsRemoved disposes it.
        if (sectionsDisposable == null) {
            log.d("addSectionsObserver")
            sectionsDisposable = SectionsRepository.instance.sections.subscribe {
                refreshWidgets()
                log.d("switch user / reset section")
            }
        }
    }

    /**
     * For id 42 the key is "42Section"; an unset key falls back to the cover stories' remoteId.
     */
    fun sectionIdForWidget(id: Int): String =
            getStringPref(widgetSharedPrefs, id.toString() + "Section")
                    ?: FlipboardManager.instance.user.coverStories.remoteId

    /**
     * Returns the holder for the widget's section, creating it if needed.
     */
    fun getOrCreateWidget(context: Context, id: Int): WidgetHolder {
        val sectionId = sectionIdForWidget(id)
        val user = FlipboardManager.instance.user
        // Widgets with the same section id share one holder; an id not found among the user's
        // sections gets a holder built on cover stories.
        return widgets.find {
            it.section.remoteId == sectionId
        } ?: WidgetHolder(context, user.findSectionByRemoteId(sectionId) ?: user.coverStories).also {
            widgets.add(it)
        }
    }

    fun onWidgetsRemoved(removedWidgetIds: IntArray) {
        // Section ids of the current widgets, excluding the removed ones
        val nonBackgroundWidgetIds = widgetIds.toList() - removedWidgetIds.toList()
        val widgetSections = nonBackgroundWidgetIds.map { sectionIdForWidget(it) }.toList()
        for (w in widgets) {
            if (!widgetSections.contains(w.section.remoteId)) {
                w.release()
            }
        }
        // Uses the same test as the release loop, so exactly the released holders leave the list.
        widgets.removeAll { !widgetSections.contains(it.section.remoteId) }
        if (widgets.isEmpty()) {
            // Clean up section observer
            if (sectionsDisposable != null) {
                log.d("removeSectionsObserver")
                sectionsDisposable!!.dispose()
                sectionsDisposable = null
            }
        }
    }

    /**
     * Re-subscribes after onWidgetsRemoved has disposed the observer; it does nothing while a
     * subscription exists.
     */
    fun startObserving() {
        addSectionsObserver()
    }

    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Runs before instance or FlipboardManager is read, and instance must be assigned by
            // then because a lateinit read throws otherwise.
            CoreInitializer.initialize(context)
            val flipboardWidgetManager = instance
            val action = intent.action
            // Don't update if we have no widgets or the update interval is undefined
            var intervalMillis = updateInterval.intervalMillis
            // A stored NEVER interval (0) also ends here.
            if (flipboardWidgetManager.widgetIds.isEmpty() || intervalMillis <= 0 || action == null || action.isBlank()) {
                return
            }

            // If our widget update interval hasn't elapsed, wait out the difference and then update.
            var passedIntervalCheck = false
            if (Intent.ACTION_BOOT_COMPLETED == action || Intent.ACTION_USER_PRESENT == action) {
                val now = System.currentTimeMillis()
                // Defaulting to now makes the elapsed time 0 when nothing is stored, so the full
                // interval is waited out. Example: hourly, last alarm 20 minutes ago, gives
                // 1,200,000 < 3,600,000, and the next alarm is set 2,400,000 ms out.
                val lastAlarmUpdate = widgetSharedPrefs.getLong(lastAlarmTime, now)
                val interval = now - lastAlarmUpdate
                if (interval >= intervalMillis) {
                    passedIntervalCheck = true
                } else {
                    // Wait out the difference and then update.
                    intervalMillis -= interval
                }
            }
            // The alarm's own action always refreshes, while boot and user-present do so only when
            // overdue. Any other action reschedules with whatever intervalMillis now holds.
            if (passedIntervalCheck || alarmUpdateAction == action) {
                widgetSharedPrefs.edit().putLong(lastAlarmTime, System.currentTimeMillis()).apply()
                // When refreshCoverStories returns false, no holder is refreshed and no new alarm
                // is scheduled here.
                if (FlipboardManager.instance.user.refreshCoverStories(intervalMillis)) {
                    for (holder in instance.widgets) {
                        FeedSectionUpdater.refreshSection(holder.section, true, false)
                    }
                    flipboardWidgetManager.scheduleUpdates(intervalMillis)
                }
            } else {
                // Not due yet: the next update waits out the rest of the interval.
                flipboardWidgetManager.scheduleUpdates(intervalMillis)
            }
        }
    }

    /**
     * futureTime is only the delay to the first firing on the elapsed-realtime clock; repeats use
     * the stored interval. Cancelling first replaces the alarm bound to the same PendingIntent,
     * and a NEVER interval leaves it cancelled.
     */
    fun scheduleUpdates(futureTime: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmUpdateIntent = Intent(context, AlarmReceiver::class.java)
        alarmUpdateIntent.action = alarmUpdateAction
        val alarmUpdatePendingIntent = PendingIntent.getBroadcast(context, 8276,
                alarmUpdateIntent, PendingIntentFlags.mutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT, true))
        val interval = updateInterval.intervalMillis
        alarmManager.cancel(alarmUpdatePendingIntent)
        if (interval > 0) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + futureTime, interval, alarmUpdatePendingIntent)
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: FlipboardWidgetManager
        private const val alarmUpdateAction = "widget_alarm_update"
        private const val widgetUpdateIntervalKey = "pref_key_widget_update_interval_millis"
        private const val lastAlarmTime = "pref_key_last_widget_alarm_update"

        /**
         * Created on first use from the app context, so FlipboardManager must be ready by then.
         */
        val widgetSharedPrefs by lazy {
            FlipboardManager.instance.appContext.getSharedPreferences("widget_state", Context.MODE_PRIVATE)
        }

        var updateInterval
            get() = when (widgetSharedPrefs.getLong(widgetUpdateIntervalKey, -1)) {
                UpdateInterval.HOURLY.intervalMillis -> UpdateInterval.HOURLY
                UpdateInterval.DAILY.intervalMillis -> UpdateInterval.DAILY
                else -> UpdateInterval.NEVER
            }
            set(newInterval: UpdateInterval) {
                // Saving NEVER stores 0 without calling scheduleUpdates, so an existing alarm
                // stays registered, and AlarmReceiver then returns early.
                val intervalMilliseconds = newInterval.intervalMillis
                widgetSharedPrefs.edit().putLong(widgetUpdateIntervalKey, intervalMilliseconds).apply()
                if (intervalMilliseconds > 0) {
                    instance.scheduleUpdates(intervalMilliseconds)
                }
            }

        /**
         * intervalMillis doubles as the stored preference value, which the updateInterval getter
         * matches back by equality.
         */
        enum class UpdateInterval(val displayNameResId: Int, val intervalMillis: Long) {
            NEVER(StringRes.widget_update_interval_never, 0),
            HOURLY(StringRes.widget_update_interval_hourly, TimeUnit.HOURS.toMillis(1)),
            DAILY(StringRes.widget_update_interval_daily, TimeUnit.HOURS.toMillis(12))
        }
    }
}
