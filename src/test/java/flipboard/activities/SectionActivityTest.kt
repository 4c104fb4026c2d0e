package flipboard.activities

import android.app.Activity
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import app.feed.holders.SectionActionBar
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import flipboard.util.FlipboardNavigator
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import resources.R
import testing.Backend
import testing.click
import testing.find
import testing.launchHome
import testing.reachable
import testing.showSection
import testing.tap
import testing.tapDescribed
import testing.texts
import testing.userSectionsFetched
import testing.views

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class SectionActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun sectionOpenedFromItsNavigatorShowsItsFeed() {
        FlipboardManager.instance.markFirstLaunchDone()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSectionId("flipboard/topic%2Ftechnology").open(from, "test")
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        val screen = showSection(intent)
        Backend.settle(50) { texts(screen.window.decorView).contains("A smaller battery that charges in minutes") }
        val shown = texts(screen.window.decorView)
        assertTrue(shown.toString(), shown.contains("A smaller battery that charges in minutes"))
        // The consent prompt's progress dialog is gone once the consent service has answered.
        assertNull(screen.supportFragmentManager.findFragmentByTag("progress"))
    }

    @Test
    fun profileShowsTheUserAndTheirMagazinesAndFollowsThem() {
        FlipboardManager.instance.markFirstLaunchDone()
        assertTrue(Backend.signIn("morgan@example.com", "curator2"))
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        // As a comment's author opens a profile within the app.
        SectionNavigator.forSectionId("flipboard/user%2F1001").open(from, "test")
        val screen = showSection(shadowOf(from).nextStartedActivity)
        Backend.settle { texts(screen.window.decorView).containsAll(listOf("Casey Reader", "Weekend Reading")) }
        assertTrue(texts(screen.window.decorView).containsAll(listOf("Casey Reader", "Weekend Reading")))

        // The page's bar follows the user: the toolbar of its pages, or, for a profile the app already knew (from a
        // notification of the user's), the action bar of its scrolling list.
        val toolbar = views(screen.window.decorView).first { (it is FLToolbar || it is SectionActionBar) && it.isShown }
        click(views(toolbar).first { it.id == R.id.follow_button && reachable(it) })
        Backend.settle { followers("1001").size == 2 && !FlipboardManager.instance.user.getOrCreateSectionById("flipboard/user%2F1001").refreshing }
        assertEquals(listOf("Morgan Curator", "Riley Walker"), followers("1001").sorted())
        // The followed profile is among the user's sections on the stand-in, once.
        assertTrue(serverSections().toString(), "flipboard/user%2F1001" in serverSections())
        assertEquals(serverSections().distinct(), serverSections())
        // The profile, fetched again on the follow, still shows the magazine.
        assertTrue(texts(screen.window.decorView).toString(), texts(screen.window.decorView).contains("Weekend Reading"))
        // The button turns to its following state: "Follow" no longer shows.
        Backend.settle { views(toolbar).none { it.id == R.id.follow_button && reachable(it) } }
        assertFalse(views(toolbar).any { it.id == R.id.follow_button && reachable(it) })
        click(views(toolbar).first { it.id == R.id.following_button && reachable(it) })
        Backend.settle(5)
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        Backend.settle { followers("1001").size == 1 }
        assertEquals(listOf("Riley Walker"), followers("1001"))
    }

    @Test
    fun theOwnMagazinesCoverOpensTheOwnersProfile() {
        // Casey's own magazine, opened from the home's profile tab.
        Backend.loginWithMagazines("casey", "reader1")
        val home = launchHome()
        tapDescribed(home.window.decorView, home.getString(R.string.bottom_nav_profile_description))
        Backend.settle { find(home.window.decorView, "Weekend Reading") != null }
        tap(home.window.decorView, "Weekend Reading")
        val page = showSection(shadowOf(home).nextStartedActivity)
        // The cover names the owner, its only contributor; a tap there opens the owner's profile.
        val cover = { page.findViewById<View>(R.id.section_cover_contributor_info) }
        Backend.settle { cover()?.let { find(it, "Casey Reader") } != null }
        tap(cover()!!, "Casey Reader")
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        val profile = showSection(intent)
        Backend.settle { texts(profile.window.decorView).containsAll(listOf("Casey Reader", "Weekend Reading")) }
        assertTrue(texts(profile.window.decorView).toString(), texts(profile.window.decorView).containsAll(listOf("Casey Reader", "Weekend Reading")))
        // Her own profile offers her no follow of herself, in its bar or its header.
        assertFalse(texts(profile.window.decorView).toString(), texts(profile.window.decorView).contains("Follow") || views(profile.window.decorView).any { it.id == R.id.follow_button && reachable(it) })
    }

    /** The names of the user's followers, as the stand-in holds them. */
    private fun followers(uid: String) = FlipboardManager.instance.flapClient.client.getFollowers(uid, null).blockingFirst().items.map { it.title }

    @Test
    fun itemOpenedFromTheFeedShowsInDetail() {
        FlipboardManager.instance.markFirstLaunchDone()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSectionId("flipboard/topic%2Ftechnology").open(from, "test")
        val screen = showSection(shadowOf(from).nextStartedActivity)
        Backend.settle(50) { find(screen.window.decorView, "A smaller battery that charges in minutes") != null }
        tap(screen.window.decorView, "A smaller battery that charges in minutes")
        val intent = shadowOf(screen).nextStartedActivity
        val detail = Robolectric.buildActivity(DetailActivityStayOnRotation::class.java, intent).setup().get()
        Backend.settle(10)

        assertFalse(detail.isFinishing)
        assertEquals("i1", detail.currentItem2.id)
        // A post shows its source page.
        val web = views(detail.window.decorView).filterIsInstance<WebView>().single()
        assertEquals("https://news.example/tech/battery", shadowOf(web).lastLoadedUrl)

        // Its toolbar offers the item's comments and no flip, which the feed's card offers.
        val menu = views(detail.window.decorView).filterIsInstance<FLToolbar>().first { it.isShown }.menu
        assertFalse(detail.getString(R.string.flip) in (0 until menu.size()).map { menu.getItem(it).title.toString() })
        tap(detail.window.decorView, detail.getString(R.string.comments))
        val comments = Robolectric.buildActivity(CommentsActivity::class.java, shadowOf(detail).nextStartedActivity).setup().visible().get()
        Backend.settle { find(comments.window.decorView, "Ten minutes would change my commute.") != null }
        assertTrue(texts(comments.window.decorView).contains("Ten minutes would change my commute."))
    }

    @Test
    fun detailOfAnItemTheSectionDoesNotHoldCloses() {
        val app = RuntimeEnvironment.getApplication()
        FlipboardManager.instance.user.getOrCreateSectionById("flipboard/topic%2Ftechnology")
        val intent = FlipboardNavigator.buildDetailIntent(app, "gone", "flipboard/topic%2Ftechnology", false, "test")
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        assertTrue(detail.isFinishing)
    }

    @Test
    fun anotherUsersMagazineOverflowAddsItToHome() {
        val screen = openAsMorgan("flipboard/magazine%2F502")
        tapMenuItem(screen, R.id.menu_favorite)
        Backend.settle { "flipboard/magazine%2F502" in Backend.favorites() }
        assertTrue(Backend.favorites().toString(), "flipboard/magazine%2F502" in Backend.favorites())
    }

    @Test
    fun aTopicsPersonalizeMakesABoardOfThePickedTopics() {
        val screen = openAsMorgan("flipboard/topic%2Ftechnology")
        pickTravelInTheTopicSheet(screen)
        tap(screen.window.decorView, screen.getString(R.string.followed_section_toggle_done))
        Backend.settle { serverBoardTopics().contains("flipboard/topic%2Ftravel") }
        assertTrue(serverBoardTopics().toString(), "flipboard/topic%2Ftravel" in serverBoardTopics())
    }

    @Test
    fun theMenusFollowTurnsToWhatItsNextTapDoes() {
        val screen = openFromTheContents("Field Notes")
        val title = { toolbarWith(screen, R.id.menu_follow).menu.findItem(R.id.menu_follow).title.toString() }
        assertEquals(screen.getString(R.string.unfollow_with_name, "Field Notes"), title())
        tapMenuItem(screen, R.id.menu_follow)
        Backend.settle { "flipboard/magazine%2F501" !in serverSections() }
        assertFalse("flipboard/magazine%2F501" in serverSections())
        assertEquals(screen.getString(R.string.follow_with_name, "Field Notes"), title())
        tapMenuItem(screen, R.id.menu_follow)
        Backend.settle { "flipboard/magazine%2F501" in serverSections() }
        assertTrue("flipboard/magazine%2F501" in serverSections())
        assertEquals(screen.getString(R.string.unfollow_with_name, "Field Notes"), title())
    }

    @Test
    fun theTopicSheetsChangesCanBeDiscarded() {
        val screen = openFromTheContents("Technology")
        pickTravelInTheTopicSheet(screen)
        tap(screen.window.decorView, screen.getString(R.string.cancel_button_bottom))
        Backend.settle(5)
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        Backend.settle(10)
        assertFalse(screen.bottomSheetLayout.isSheetShowing)
        assertFalse("flipboard/topic%2Ftravel" in serverBoardTopics())
    }

    /** Opens the page's topic sheet (the menu's Personalize) and taps Travel in it. */
    private fun pickTravelInTheTopicSheet(screen: SectionActivity) {
        tapMenuItem(screen, R.id.menu_personalize)
        Backend.settle { find(screen.window.decorView, "Travel") != null }
        tap(screen.window.decorView, "Travel")
    }

    /** Signs in as casey and opens the section titled [title] from the home's contents tab, as casey would. */
    private fun openFromTheContents(title: String): SectionActivity {
        // A phone that takes taps (touch mode): a window that gets its focus back gives it to no field by itself.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true)
        assertTrue(Backend.signIn("casey@example.com", "reader1"))
        val home = launchHome()
        // The contents tab, by its description (its icon shows no word).
        tapDescribed(home.window.decorView, home.getString(R.string.bottom_nav_toc_description))
        // Tapped once the list's fetch of its sections is back (a section still being fetched opens its scrolling list).
        Backend.settle { find(home.window.decorView, title) != null && userSectionsFetched() }
        tap(home.window.decorView, title)
        return showSection(shadowOf(home).nextStartedActivity)
    }

    /** The section's screen, opened by its navigator within the app for morgan signed in with their magazines. */
    private fun openAsMorgan(sectionId: String): SectionActivity {
        Backend.loginWithMagazines("morgan", "curator2")
        FlipboardManager.instance.markFirstLaunchDone()
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SectionNavigator.forSectionId(sectionId).open(from, "test")
        return showSection(shadowOf(from).nextStartedActivity)
    }

    /** Taps the item [id] of the section menu in the toolbar of the page shown, once the page shows. */
    private fun tapMenuItem(screen: SectionActivity, id: Int) {
        assertTrue(toolbarWith(screen, id).menu.performIdentifierAction(id, 0))
    }

    /** The toolbar of the page shown whose menu shows the item [id], once the page shows. */
    private fun toolbarWith(screen: SectionActivity, id: Int): FLToolbar {
        Backend.settle { views(screen.window.decorView).any { it is FLToolbar && it.isShown && it.menu.findItem(id)?.isVisible == true } }
        return views(screen.window.decorView).filterIsInstance<FLToolbar>().first { it.isShown && it.menu.findItem(id)?.isVisible == true }
    }

    /** The topics of the user's boards, as the stand-in holds them. */
    private fun serverBoardTopics() = FlipboardManager.instance.flapClient.client.getBoards().blockingFirst().results.flatMap { b -> b.subsections.map { it.remoteid } }

    /** The sections the stand-in holds for the user. */
    private fun serverSections() =
        FlipboardManager.instance.flapClient.client.getUserState(null).blockingFirst().state.data.tocSections.map { it.remoteid }
}
