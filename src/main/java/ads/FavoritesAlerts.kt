/*
 * Shows an alert saying favorites are full, with the given format value placed into the message.
 * The primary button opens a HomeEditSheet tagged favorites_full and passes onSave through to it;
 * the cancel button has no handler here.
 */
package ads

import app.common.StringUtils
import app.resources.R.string as StringRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.toolbox.usage.UsageEvent

fun showFavoritesFullAlert(activity: FlipboardActivity, format: String?, onSave: (() -> Unit)?) {
    val factory = ActionDialog.factory
    val title = activity.getString(StringRes.favorites_full_alert_title)
    val message = StringUtils.format(activity.getString(StringRes.favorites_full_alert_message), format)

    val alert = factory.create(activity, title, message)
    alert.setPrimaryActionRes(StringRes.favorites_full_alert_button) {
        HomeEditSheet(activity, UsageEvent.MethodEventData.favorites_full, onSave).show()
    }
    alert.setSecondaryActionRes(StringRes.cancel_label)
    alert.show()
}
