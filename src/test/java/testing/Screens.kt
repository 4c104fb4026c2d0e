package testing

import android.content.Intent
import flipboard.activities.SectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric

/** The section screen that [intent] starts shows the stand-in's Technology section: its items and its title. */
fun assertOpensTheTechnologySection(intent: Intent) {
    assertEquals(SectionActivity::class.java.name, intent.component!!.className)
    val screen = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
    Backend.settle { texts(screen.window.decorView).contains("A smaller battery that charges in minutes") }
    assertTrue(texts(screen.window.decorView).contains("A smaller battery that charges in minutes"))
    // Its title, as its pages or (while it still needs a refresh) its scrolling page show it.
    assertTrue(texts(screen.window.decorView).any { it.endsWith("Technology") })
}
