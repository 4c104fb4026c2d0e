/*
 * Checks how GenericActivity chooses its screen from the type extra. The change-password type
 * gives the "update_password" screen name and its toolbar title, and an intent without a type
 * makes the activity finish.
 */
package flipboard.activities

import android.content.Intent
import flipboard.gui.actionbar.FLToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import app.resources.R.id as IdRes
import app.resources.R.string as StringRes

@RunWith(RobolectricTestRunner::class)
class GenericActivityTest {
    @Test
    fun showsTheScreenOfItsTypeUnderItsTitle() {
        val app = RuntimeEnvironment.getApplication()
        // createIntent puts the type extra on the intent that the activity reads when it is
        // created.
        val activity = Robolectric.buildActivity(GenericActivity::class.java,
            GenericActivity.createIntent(app, GenericActivity.EXTRA_TYPE_CHANGE_PASSWORD)).setup().get()
        assertEquals("update_password", activity.getScreenName())
        assertEquals(app.getString(StringRes.update_password), activity.findViewById<FLToolbar>(IdRes.toolbar)!!.title.toString())

        // An unknown type has no screen: it closes.
        val unknown = Robolectric.buildActivity(GenericActivity::class.java, Intent(app, GenericActivity::class.java)).setup().get()
        // The intent carries no type extra, so the activity finishes during setup.
        assertTrue(unknown.isFinishing)
    }
}
