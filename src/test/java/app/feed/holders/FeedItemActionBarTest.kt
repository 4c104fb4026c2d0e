package app.feed.holders

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.SectionActivity
import flipboard.activities.ShareActivity
import flipboard.flip.FlipView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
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
import testing.Backend
import testing.assertOffersToShare
import testing.click
import testing.find
import testing.launchHome
import testing.reachable
import testing.showSection
import testing.swipe
import testing.tap
import testing.texts
import testing.views
import app.resources.R.id as IdRes

@RunWith(RobolectricTestRunner::class)
// Run as casey (Backend.uid), who may like items.
@Config(application = Backend.App::class)
class FeedItemActionBarTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start()
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun likeButtonTogglesTheLikeOnTheServer() {
        val screen = openTechnology()
        Backend.settle(50) { likeButton(screen.window.decorView) != null }
        val item = screen.section2.items.first { it.id == "i1" }

        // Casey already likes the first story: a press takes the like back.
        assertTrue(item.isLiked)
        click(likeButton(screen.window.decorView)!!)
        val likes = { FlipboardManager.instance.flapClient.client.getComments("i1").blockingFirst().items.single().likeCount }
        Backend.settle { likes() == 1 }
        assertFalse(item.isLiked)
        assertEquals(1, likes())
    }

    @Test
    fun flipButtonFlipsTheCardsItemIntoTheChosenMagazine() {
        Backend.loginWithMagazines("casey", "reader1")
        FlipboardManager.instance.markFirstLaunchDone()
        // The home's cover stories, in pages of cards.
        val screen = launchHome()
        Backend.settle(50) { find(screen.window.decorView, "A smaller battery that charges in minutes") != null }
        // A finger turns to the next page, whose card shows its buttons.
        swipe(views(screen.window.decorView).first { it is FlipView && reachable(it) }, up = true)
        Backend.settle(50) { button(screen.window.decorView, IdRes.item_action_bar_flip) != null }
        val flip = button(screen.window.decorView, IdRes.item_action_bar_flip)!!
        val item = generateSequence(flip) { it.parent as? View }.firstNotNullOf { it.tag as? FeedItem }
        click(flip)

        // The flip sheet, for the card's item: a tap on the magazine flips it there.
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, started.component!!.className)
        val sheet = Robolectric.buildActivity(ShareActivity::class.java, started).setup().get()
        Backend.settle(20) { find(sheet.window.decorView, "Weekend Reading") != null }
        tap(sheet.window.decorView, "Weekend Reading")
        Backend.settle(30) { sheet.isFinishing }
        val posts = Backend.posts("flipboard/magazine%2F502")
        assertTrue(posts.map { it.sourceURL }.toString(), posts.any { it.sourceURL == item.sourceURL })
    }

    @Test
    fun aPagedCardsShareButtonOffersTheItemsLinkToShare() {
        val screen = openTechnology()
        Backend.settle(50) { button(screen.window.decorView, IdRes.item_action_bar_share) != null }
        // The first card's buttons are the first story's, as for the like.
        val item = screen.section2.items.first { it.id == "i1" }
        click(button(screen.window.decorView, IdRes.item_action_bar_share)!!)

        // The card's link goes to the apps that take it; the item's page does not open.
        assertOffersToShare(screen, item.sourceURL)
    }

    @Test
    fun shareButtonOffersTheItemsLinkToShare() {
        // As a topic link opens its section: one whose kind is known shows, while its items load, as a scrolling list.
        val section = FlipboardManager.instance.user.getOrCreateSection("flipboard/topic%2Fscience", "topic", null, "flipboard", null, false)
        val screen = openAsLink(section.remoteId)
        Backend.settle(50) { button(screen.window.decorView, IdRes.item_action_bar_share) != null }
        val share = button(screen.window.decorView, IdRes.item_action_bar_share)!!
        val row = generateSequence(share) { it.parent as? View }.first { it.parent is RecyclerView }
        val item = section.items.first { it.title in texts(row) }
        click(share)

        // The apps that take a link are offered the row's link, rather than the item's page opening.
        assertOffersToShare(screen, item.sourceURL)
    }

    /** The Technology section's screen, opened as a link from outside the app opens it: in pages of cards. */
    private fun openTechnology(): SectionActivity = openAsLink("flipboard/topic%2Ftechnology")

    /** The screen of the section [remoteId], opened as a link from outside the app opens it. */
    private fun openAsLink(remoteId: String): SectionActivity {
        FlipboardManager.instance.markFirstLaunchDone()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSectionId(remoteId).open(from, "test")
        return showSection(shadowOf(from).nextStartedActivity)
    }

    private fun likeButton(view: View) = button(view, IdRes.item_action_bar_like)

    /** The first button [id] under [view] that a finger reaches. */
    private fun button(view: View, id: Int): View? = views(view).firstOrNull { it.id == id && reachable(it) }
}
