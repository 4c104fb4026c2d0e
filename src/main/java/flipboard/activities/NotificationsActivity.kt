/*
 * Hosts a notification list page that owns the view: it is created in onCreate after swiping is
 * turned off, told of entry on every resume, asked to mark the latest notifications read on every
 * pause, and unsubscribed on destroy before the activity tears down.
 */
package flipboard.activities

import android.os.Bundle

import notifications.NotificationListPage

class NotificationsActivity : FlipboardActivity() {
    private lateinit var notificationsPresenter: NotificationListPage

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        swipeEnabled = false
        notificationsPresenter = NotificationListPage(this)
        setContentView(notificationsPresenter.view)
    }

    override fun onDestroy() {
        notificationsPresenter.unsubscribe()
        super.onDestroy()
    }

    override fun onPause() {
        notificationsPresenter.markLatestRead()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        notificationsPresenter.onEnterPage(null, null)
    }

    override fun getScreenName() = "notifications"

    companion object
}
