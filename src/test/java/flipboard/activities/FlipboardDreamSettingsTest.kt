/*
 * Opens the daydream settings screen and changes the fetch option through its dialog. The row at
 * list position 1 shows the current fetch choice in its metadata text. Clicking that row shows the
 * "daydream_update" dialog fragment, and choosing dialog item 2 must store NEVER and change the
 * row's text.
 */
package flipboard.activities

import android.content.Intent
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import app.resources.R.id as IdRes

/**
 * Uses the default application; nothing here needs the Backend server.
 */
@RunWith(RobolectricTestRunner::class)
class FlipboardDreamSettingsTest {
    @Test
    fun fetchChoiceIsStoredAndShown() {
        val activity = Robolectric.buildActivity(FlipboardDreamSettings::class.java,
            Intent(RuntimeEnvironment.getApplication(), FlipboardDreamSettings::class.java)).setup().get()
        // With nothing stored yet, the fetch setting reads as WIFI_ONLY, and the dialog's checked
        // item 0 agrees with this below.
        assertEquals(FlipboardDreamSettings.FetchItems.WIFI_ONLY, FlipboardDreamSettings.getFetchItems())
        val list = activity.findViewById<ListView>(IdRes.daydream_settings_list)!!
        // Asks the adapter for a new row view on each call, so the text shows the current setting
        // and not one kept from earlier.
        fun row() = list.adapter.getView(1, null, list).findViewById<TextView>(IdRes.metadata)!!.text.toString()
        val wifi = row()

        list.performItemClick(null, 1, 1)
        // Idles the main looper so the fragment transaction that adds the dialog has run before
        // the dialog is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("daydream_update") as DialogFragment).dialog as AlertDialog
        assertEquals(0, dialog.listView.checkedItemPosition)
        // Dialog position 2 is the NEVER choice, as the next assertions check.
        dialog.listView.performItemClick(null, 2, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FlipboardDreamSettings.FetchItems.NEVER, FlipboardDreamSettings.getFetchItems())
        assertEquals(activity.getString(app.resources.R.string.daydream_item_fetch_never), row())
        // The row's text after the change differs from the WIFI_ONLY text read first.
        assertEquals(false, wifi == row())
    }
}
