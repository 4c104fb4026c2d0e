/*
 * Exercises the profile view against the Backend test server, which the companion starts once for
 * the class. It checks that a signed-in user's magazines, metrics and followers are listed, that a
 * magazine's options menu opens and saves a new title, and that the profile link is shared through
 * a chooser. Each test signs in first. Backend.settle then waits for the expected text or server
 * state before any assertion.
 */
package ads

import flipboard.activities.FlipboardActivity
import flipboard.gui.MagazineGridItemView
import flipboard.service.FlipboardManager
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowDialog
import resources.R
import testing.Backend
import testing.click
import testing.find
import testing.launchHome
import testing.tap
import testing.tapDescribed
import testing.texts
import testing.type
import testing.views
import testing.windows

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class ProfileViewTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = Backend.start()
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    /** The home screen's place for its profile tab. */
    class Home : FlipboardActivity() {
        override fun getScreenName() = "home"
    }

    /** Casey's profile, shown as the home's profile tab shows it, once it lists the magazines. */
    private fun caseysProfile(): ProfileView {
        // The profile loads for the signed-in user, so the sign-in is asserted before anything is
        // built.
        assertTrue(Backend.signIn("casey@example.com", "reader1"))
        val activity = Robolectric.buildActivity(Home::class.java).setup().visible().get()
        val profile = ProfileView(activity)
        activity.setContentView(profile)
        profile.onProfileShown("profile", "bottom_nav")
        // Returns only once a magazine title is on screen, so callers can assert on loaded
        // content.
        Backend.settle { texts(profile).contains("Weekend Reading") }
        return profile
    }

    @Test
    fun profileShowsTheUsersMagazinesMetricsAndFollowers() {
        val profile = caseysProfile()
        assertTrue(texts(profile).contains("Weekend Reading"))
        // One text is a count of 1 followed by a line break, the way a metric's text is laid out.
        assertTrue(texts(profile).any { it.startsWith("1\n") })
        // The login prompt is only for a signed-out user.
        assertFalse(texts(profile).contains(profile.context.getString(resources.R.string.login_button)))

        val header = profile.profileHeaderView
        // The header's last clickable TextView is tapped; the dialog it opens is expected to list
        // a follower.
        click((0 until header.childCount).map { header.getChildAt(it) }.last { it is TextView && it.hasOnClickListeners() })
        val sheet: Dialog = ShadowDialog.getLatestDialog()
        Backend.settle { texts(sheet.window!!.decorView).contains("Riley Walker") }
        assertTrue(texts(sheet.window!!.decorView).contains("Riley Walker"))
    }

    @Test
    fun aMagazinesOptionsOnTheProfileOpenItsMenu() {
        val profile = caseysProfile()
        // Walks up the parents from the title text to the grid tile that holds it; the tile's
        // options icon is clicked next.
        val tile = generateSequence(find(profile, "Weekend Reading")) { it.parent as? View }.first { it is MagazineGridItemView }
        val options = tile.findViewById<View>(app.resources.R.id.magazine_grid_item_options_icon)!!
        click(options)
        Backend.settle(5)
        // The window's texts are the failure message, so a failure shows what the menu held.
        assertTrue(texts(windows().last()).toString(), texts(windows().last()).contains("Item options: Weekend Reading"))

        // Its owner retitles it: the full field's 140 characters are a title the server keeps.
        tap(windows().last(), "Item options: Weekend Reading")
        Backend.settle(5)
        tap(windows().last(), profile.context.getString(R.string.magazine_editing_edit_title))
        Backend.settle(5)
        // The 16-character phrase repeated nine times gives 144 characters, which are cut to 140
        // to fill the field.
        val title = "Weekday Reading ".repeat(9).take(140)
        type(views(windows().last()).filterIsInstance<EditText>().single(), title)
        tap(windows().last(), profile.context.getString(R.string.save))
        val user = FlipboardManager.instance.user
        // Success is read from the server's magazine list for the user, not from the screen.
        Backend.settle { FlipboardManager.instance.flapClient.client.getMagazines(user.uid).blockingFirst().magazines.any { it.title == title } }
        assertTrue(FlipboardManager.instance.flapClient.client.getMagazines(user.uid).blockingFirst().magazines.any { it.title == title })
    }

    @Test
    fun shareProfileSendsTheProfilesLinkToTheAppsThatTakeIt() {
        assertTrue(Backend.signIn("casey@example.com", "reader1"))
        val home = launchHome()
        // The profile tab, by its description (its icon shows no word).
        tapDescribed(home.window.decorView, home.getString(R.string.bottom_nav_profile_description))
        Backend.settle { find(home.window.decorView, "Profile") != null }
        // Counted before the share so that it can be compared afterwards.
        val sections = FlipboardManager.instance.user.sections.size

        // Tapping the Profile text on the shown tab starts the share chooser, which is read from
        // the activity's started intents.
        tap(home.window.decorView, "Profile")
        Backend.settle { shadowOf(home).peekNextStartedActivity() != null }
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(home.getString(R.string.share_profile), chooser.getStringExtra(Intent.EXTRA_TITLE))
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        // The shared text is the user's name, a space, then an http link whose path is /s/
        // followed by word characters.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT)!!.matches(Regex("Casey Reader http://\\S+/s/\\w+")))
        // Sharing follows nothing.
        assertEquals(sections, FlipboardManager.instance.user.sections.size)
    }
}
