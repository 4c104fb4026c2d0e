/*
 * Checks bindView property delegates on a FrameLayout subclass. The view is looked up by id at
 * first read, and the same instance is returned afterwards, even once it is removed from the
 * layout. Reading a property whose id matches no view throws IllegalStateException, and the
 * message names both the id and the property.
 */
package flipboard.gui

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewBindingsTest {
    private class Screen : FrameLayout(RuntimeEnvironment.getApplication()) {
        val title: TextView by bindView(11)
        val missing: View by bindView(12)
    }

    @Test
    fun boundViewsAreLookedUpOnFirstReadAndKeptAndAMissingOneIsNamed() {
        val screen = Screen()
        // added after the property was declared: the lookup happens at first read
        val title = TextView(screen.context).apply { id = 11 }
        screen.addView(title)
        assertSame(title, screen.title)
        screen.removeView(title)
        // Still returned after removal, so the first lookup's result is kept rather than looked up
        // again.
        assertSame(title, screen.title)

        val error = runCatching { screen.missing }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
        assertEquals("View ID 12 for 'missing' not found.", error!!.message)
    }
}
