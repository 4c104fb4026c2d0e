/*
 * Checks ActionDialog's sheet. With a null description, the title shows in the Q3 view, the P3
 * view is GONE and N3 is visible. Clicking N3 runs the primary action only after the dialog has
 * stopped showing. A second test shows that no sheet is displayed for an activity that is already
 * finishing.
 */
package flipboard.gui

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.resources.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testing.click

@RunWith(RobolectricTestRunner::class)
class ActionDialogTest {
    /**
     * AppTheme is applied to the activity whose context the dialog is created with.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get().apply { setTheme(R.style.AppTheme) }

    @Test
    fun anActionClosesTheSheetBeforeItsCallbackRunsAndAMissingDescriptionIsHidden() {
        // Stays null unless the callback runs; false then shows the sheet was dismissed before the
        // callback, and true would mean it was still up.
        var shownDuringCallback: Boolean? = null
        ActionDialog.create(activity, "Title", null)
                .setPrimaryAction("Go") { shownDuringCallback = ShadowDialog.getLatestDialog().isShowing }
                .show()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Title", dialog.findViewById<TextView>(R.id.Q3)!!.text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.P3)!!.visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.N3)!!.visibility)

        click(dialog.findViewById<View>(R.id.N3)!!)
        assertEquals(false, shownDuringCallback)
    }

    @Test
    fun aFinishingActivityGetsNoSheet() {
        activity.finish()
        ActionDialog.create(activity, "Title", "Body").show()
        // Checks every dialog Robolectric recorded, so the assertion fails if any sheet is showing
        // at all.
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing })
    }
}
