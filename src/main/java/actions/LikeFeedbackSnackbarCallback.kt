/*
 * Records a usage event when the like-feedback snackbar is dismissed.
 */
package actions

import com.google.android.material.snackbar.Snackbar
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref

/**
 * clicked is a shared mutable box, read at dismissal, so clicks made while the snackbar showed are
 * seen.
 */
class LikeFeedbackSnackbarCallback(private val startTime: Long, private val clicked: Ref.BooleanRef) : Snackbar.Callback() {
    override fun onDismissed(snackbar: Snackbar?, event: Int) {
        super.onDismissed(snackbar, event)
        val action = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        action.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
        action.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
        action.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.like_feedback_snackbar)
        // Milliseconds since startTime; a snackbar shown 4000 ms ago logs 4000.
        action.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
        if (clicked.element) {
            // Accept is recorded only if the box was set; otherwise no target id is sent.
            action.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.accept)
        }
        action.submit()
    }
}
