package flipboard.activities

import android.widget.ListView
import flipboard.gui.actionbar.FLToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ui.RequestLogFragment
import android.content.Intent
import app.resources.R.id as IdRes

@RunWith(RobolectricTestRunner::class)
class GenericFragmentActivityTest {
    @Test
    fun showsTheRequestedFragmentUnderItsTitle() {
        val app = RuntimeEnvironment.getApplication()
        // As the internal tools' "Request Logs" row opens it.
        val intent = GenericFragmentActivity.createIntent(app, "Request Logs", 3, "settings")
        val activity = Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().get()
        assertEquals("Request Logs", activity.findViewById<FLToolbar>(IdRes.flToolbar)!!.title.toString())
        val fragment = activity.supportFragmentManager.findFragmentByTag("generic_fragment_type")
        assertTrue(fragment is RequestLogFragment)
        assertTrue(fragment!!.view is ListView)
        assertEquals("request_log", activity.getScreenName())

        // Without extras there is nothing to show: the screen closes.
        val bare = Robolectric.buildActivity(GenericFragmentActivity::class.java, Intent(app, GenericFragmentActivity::class.java)).create().get()
        assertTrue(bare.isFinishing)
    }
}
