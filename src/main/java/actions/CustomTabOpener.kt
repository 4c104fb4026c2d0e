package actions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/** Opens a link in a custom tab, or hands it to a fallback where no browser can show one. */
object CustomTabOpener {
    /** The intent extra holding the key of the item the tab shows. */
    const val EXTRA_ITEM_KEY = "item_key"

    fun open(activity: Activity, customTabsIntent: CustomTabsIntent, uri: Uri, itemKey: String?, fallback: (Context, Uri) -> Unit) {
        customTabsIntent.intent.putExtra(EXTRA_ITEM_KEY, itemKey)
        try {
            customTabsIntent.launchUrl(activity, uri)
        } catch (e: ActivityNotFoundException) {
            fallback(activity, uri)
        }
    }
}
