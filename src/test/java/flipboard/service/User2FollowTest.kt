package flipboard.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.Backend

@RunWith(RobolectricTestRunner::class)
// A fresh start of the app (its manager made anew), signed out.
@Config(application = Backend.App::class)
class User2FollowTest {
    companion object {
        @BeforeClass @JvmStatic fun signedOut() { Backend.uid = null }
        @AfterClass @JvmStatic fun restore() { Backend.uid = "1001" }
    }

    @Test
    fun followThenUnfollowSection() {
        val user = FlipboardManager.instance.user
        // The cover stories join the sections just after start; a follow goes after them.
        Backend.settle(50) { user.sections.contains(user.coverStories) }
        // Looked up (as a section link opens it) but not followed yet.
        val science = user.getOrCreateSection("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false)
        assertFalse(user.isFollowing(science))
        assertFalse(science.isFollowing)

        assertSame(science, user.addSection(science))
        assertTrue(user.isFollowing(science))
        assertTrue(science.isInToc)
        // The same remote id again gives back the followed section and adds nothing.
        val count = user.sections.size
        assertSame(science, user.addSection(Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false)))
        assertEquals(count, user.sections.size)

        assertTrue(user.unfollowSection(science, true, "test", null, null))
        assertFalse(user.isFollowing(science))
        assertFalse(science.isInToc)
        assertFalse(user.unfollowSection(science, true, "test", null, null))
    }

    @Test
    fun coverStoriesStayAndFollowAsyncCallsBack() {
        val user = FlipboardManager.instance.user
        Backend.settle(50) { user.sections.contains(user.coverStories) }
        assertFalse(user.unfollowSection(user.coverStories, false, null, null, null))

        val travel = user.getOrCreateSectionById("flipboard/topic%2Ftravel")
        var followed: Section? = null
        user.addSectionAsync(travel, true, true, "test", null, null, null) { followed = it }
        Backend.settle(50) { followed != null }
        assertSame(travel, followed)
        assertTrue(travel.isFollowing)
    }
}
