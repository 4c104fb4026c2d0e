/*
 * Runs one end-to-end compose flow against the Backend test server, which the companion starts
 * once for the class with nobody signed in. The test signs in a user who owns magazines and opens
 * a magazine through SectionNavigator. It captures each started intent from the shadow of the
 * screen that started it and builds the next activity from that intent. It then swipes past the
 * cover and taps Compose. It waits for the compose screen's private targetMagazine field, read by
 * reflection, before tapping Post. Finally it hands the compose result back to the magazine page
 * and checks that the new post shows with its author's name.
 */
package flipboard.activities

import android.app.Activity
import android.widget.EditText
import flipboard.flip.FlipView
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Backend
import testing.find
import testing.reachable
import testing.showSection
import testing.swipe
import testing.tap
import testing.texts
import testing.type
import testing.views
import app.resources.R.id as IdRes

/**
 * Robolectric runs the test with Backend.App as the application, so the app's services talk to the
 * Backend server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class FlipComposeActivityTest {
    /**
     * The server lives for the whole class and starts with no user; the test signs in by itself.
     */
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun postedTextFromTheOwnMagazinePageShowsOnIt() {
        // Signs in as casey with a password and a user who has magazines, so the magazine opened
        // below belongs to the signed-in user.
        Backend.loginWithMagazines("casey", "reader1")
        FlipboardManager.instance.markFirstLaunchDone()
        // A bare Activity exists only so that its shadow can report the intent SectionNavigator
        // starts; showSection then builds the section screen from that intent.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSectionId("flipboard/magazine%2F502").open(from, "test")
        val page = showSection(shadowOf(from).nextStartedActivity)
        // The magazine's cover comes first; a finger turns to the page under the toolbar.
        Backend.settle { find(page.window.decorView, "Weekend Reading") != null }
        // Several FlipViews can sit in the hierarchy, so the swipe goes to the first one the user
        // could reach; swiping up turns to the next page.
        swipe(views(page.window.decorView).first { it is FlipView && reachable(it) }, up = true)
        Backend.settle { find(page.window.decorView, "Compose") != null }
        tap(page.window.decorView, "Compose")
        // The Compose tap starts the screen for a result, so the captured intent can later carry
        // the result back through receiveResult.
        val started = shadowOf(page).nextStartedActivityForResult
        val compose = Robolectric.buildActivity(FlipComposeActivity::class.java, started.intent).setup().get()
        // The screen looks the magazine up among the user's communities in the background, while the user types.
        val target = FlipComposeActivity::class.java.getDeclaredField("targetMagazine").apply { isAccessible = true }
        // Typing happens while the background lookup still runs, which matches the order a real
        // user would follow.
        type(compose.findViewById<EditText>(IdRes.compose_edit_text)!!, "Worth the weekend.")
        // Polls the private field until the lookup has filled it, so Post is tapped only once a
        // target magazine is known.
        Backend.settle { target.get(compose) != null }
        tap(compose.window.decorView, "Post")
        Backend.settle { compose.isFinishing }
        // Asserts the finished state again, in addition to waiting for it in settle.
        assertTrue(compose.isFinishing)

        // Back on the magazine's page, which refreshes: the text post shows, signed by its author.
        shadowOf(page).receiveResult(started.intent, shadowOf(compose).resultCode, shadowOf(compose).resultIntent)
        Backend.settle { find(page.window.decorView, "Worth the weekend.") != null }
        // The assertion message is the full list of visible texts, so a failure shows what the
        // page held.
        assertTrue(texts(page.window.decorView).toString(), texts(page.window.decorView).containsAll(listOf("Worth the weekend.", "Casey Reader")))
    }
}
