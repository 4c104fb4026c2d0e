package flipboard.gui

import actions.bindToActivity
import app.common.observeOnMainThread
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.GroupMagazineManager
import flipboard.service.FlipboardManager
import flipboard.service.SectionRootRequest
import flipboard.service.User2
import flipboard.service.UnreadNotificationsUpdated

object NotificationCountBinder {
    /**
     * Routes two kinds of user event bus messages, both handled on the main thread; the
     * subscription is tied to the activity through bindTo.
     */
    fun bindNotificationCount(activity: FlipboardActivity, onNotificationsCountChanged: (count: Int) -> Unit) {
        User2.eventBus.events()
                .filter { it is SectionRootRequest || it is UnreadNotificationsUpdated }
                .bindToActivity(activity)
                .observeOnMainThread()
                .doOnNext {
                    // A section root request opens a magazine board, while a session event
                    // re-reads the current notification count and passes it to the callback.
                    when (it) {
                        is SectionRootRequest -> GroupMagazineManager.createMagazineBoard(activity, it.section, it.rootTopicId, it.targetName)
                        is UnreadNotificationsUpdated -> onNotificationsCountChanged(FlipboardManager.instance.user.unreadNotificationCount)
                        else -> {}
                    }
                }
                .subscribe()
    }
}
