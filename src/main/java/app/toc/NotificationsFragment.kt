/*
 * Hosts the notification list page in a fragment. onCreateView builds the page from the hosting
 * activity, enters it, and returns the page's view with the theme's background colour.
 */
package app.toc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.common.getThemeValue
import app.common.ViewUtils
import dialogs.PrivacyManagerFragment
import flipboard.activities.FlipboardActivity
import notifications.NotificationListPage
import resources.R

class NotificationsFragment : PrivacyManagerFragment() {
    /**
     * Set only in onCreateView, so reading it before the view is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: NotificationListPage

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast throws ClassCastException if the unwrapped context is not a FlipboardActivity.
        val context = ViewUtils.unwrapContext(inflater.context) as FlipboardActivity

        presenter = NotificationListPage(context)
        presenter.onEnterPage(null, null)

        return presenter.view.apply {
            setBackgroundColor(context.getThemeValue(R.attr.background))
        }
    }
}
