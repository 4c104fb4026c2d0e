package flipboard.social

import android.app.Activity
import android.content.Intent
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.update
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Backend

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class IntentShareActivityTest {
    companion object {
        /**
         * Backend.start defaults to user 1001, so the app that Backend.App starts comes up signed
         * in as that user.
         */
        @BeforeClass @JvmStatic fun up() = Backend.start()
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    @Test
    fun sharesTheItemsLinkOrOpensItsSourceWhenTheItemIsGone() {
        val section = FlipboardManager.instance.user.getOrCreateSection("flipboard/topic%2Ftravel", "topic", "Travel", "flipboard", null, false)
        // Once a refresh already under way is over, the section loads its items.
        Backend.settle { !section.isRefreshing && section.update(false, false) }
        // Polls until the fetched feed has put i6 into the section; findItem returning null means
        // it has not arrived yet.
        Backend.settle { section.findItem("i6") != null }
        @Suppress("UNCHECKED_CAST")
        val post = section.findItem("i6")!!.toValidItem() as PostItem<FeedItem>
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()

        val share = Robolectric.buildActivity(IntentShareActivity::class.java, IntentShareActivity.createIntent(from, section, post, "item")).setup().get()
        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://travel.example/rail/night-trains", send.getStringExtra(Intent.EXTRA_TEXT))

        // An item the section no longer holds: its source opens outside the app.
        section.items = emptyList()
        // Built with create() alone: the view intent and the finishing state are expected to exist
        // already once the screen is created.
        val fallback = Robolectric.buildActivity(IntentShareActivity::class.java, IntentShareActivity.createIntent(from, section, post, "item")).create().get()
        val view = shadowOf(fallback).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://travel.example/rail/night-trains", view.dataString)
        assertTrue(fallback.isFinishing)
    }
}
