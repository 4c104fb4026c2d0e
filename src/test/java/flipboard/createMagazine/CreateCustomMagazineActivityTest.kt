/*
 * Exercises the create-magazine screen against a backend, signing in first and opening the screen
 * through CreateCustomMagazineActivity.launch as a caller would. One test checks that an empty
 * title is rejected on the screen with an error. It then checks that a titled magazine returns
 * RESULT_OK with its id, appears in the user's magazines and survives a refetch from the server.
 * The other test checks that a whitespace-only title gets past the screen, is refused by the
 * server, and leaves the screen open with an error dialog and an unchanged magazine count.
 */
package flipboard.createMagazine

import android.app.Activity
import android.widget.EditText
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resources.R
import testing.Backend
import testing.click
import testing.type

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class CreateCustomMagazineActivityTest {
    /**
     * The backend starts before the first test and stops after the last, so both tests run against
     * the same running backend, while each test signs in again through openSignedIn.
     */
    companion object {
        @BeforeClass @JvmStatic fun up() = Backend.start()
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    /** The create screen as the profile opens it, for the signed-in user. */
    private fun openSignedIn(): CreateCustomMagazineActivity {
        assertTrue(Backend.signIn("casey@example.com", "reader1"))
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // launch starts the screen for a result, so the intent is taken from
        // nextStartedActivityForResult; visible() attaches the window so that clicks reach the
        // views.
        CreateCustomMagazineActivity.launch(from, CreateCustomMagazineActivity.Type.Magazine, false, "profile", 7)
        val intent = shadowOf(from).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, intent).setup().visible().get()
    }

    @Test
    fun createdMagazineExistsOnTheServerAndInTheUsersMagazines() {
        val activity = openSignedIn()
        val create = activity.findViewById<android.view.View>(R.id.create_magazine_create_button)!!

        // Without a title nothing is created.
        click(create)
        // Lets any asynchronous work from the click run before the screen is checked, so a late
        // finish would still be caught.
        Backend.settle(10)
        assertEquals(activity.getString(R.string.title_required), activity.titleView.error?.toString())
        assertFalse(activity.isFinishing)

        type(activity.titleView, "Trail Maps")
        type(activity.findViewById<EditText>(R.id.create_magazine_description)!!, "Routes worth a weekend.")
        click(create)
        Backend.settle { shadowOf(activity).resultIntent != null }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val remoteId = shadowOf(activity).resultIntent.getStringExtra("magazine_id")!!
        val user = FlipboardManager.instance.user
        assertEquals("Trail Maps", user.findMagazineByRemoteId(remoteId)!!.title)

        // The server has it: the user's magazines fetched again still hold it.
        user.setMagazines(emptyList())
        user.fetchMagazines()
        Backend.settle { user.magazines.orEmpty().isNotEmpty() }
        // The user's existing magazine comes first and the new one follows it.
        assertEquals(listOf("Weekend Reading", "Trail Maps"), user.magazines.map { it.title })
    }

    @Test
    fun aMagazineTheServerRefusesLeavesTheScreenOpenWithAnError() {
        val activity = openSignedIn()
        // Counted before the click so the final check shows the refusal added nothing locally.
        val before = FlipboardManager.instance.user.magazines.size

        // A blank title passes the screen's check; the server refuses it.
        type(activity.titleView, "   ")
        click(activity.findViewById<android.view.View>(R.id.create_magazine_create_button)!!)
        Backend.settle { activity.supportFragmentManager.findFragmentByTag("error_creating_magazine") != null }
        assertTrue(activity.supportFragmentManager.findFragmentByTag("error_creating_magazine") != null)
        assertFalse(activity.isFinishing)
        assertEquals(before, FlipboardManager.instance.user.magazines.size)
    }
}
