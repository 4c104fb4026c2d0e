/*
 * Logs a usage event whenever this receiver fires, recording a widget pinned to the home screen;
 * the intent's contents are ignored.
 */
package flipboard.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.toolbox.usage.UsageEvent

class FlipboardWidgetPinBroadcastReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home)
        // Success is reported as 1 unconditionally.
        event.set(UsageEvent.CommonEventData.success, 1)
        event.submit()
    }
}
