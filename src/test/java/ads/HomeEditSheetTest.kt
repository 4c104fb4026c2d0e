/*
 * Drives the home screen against the test Backend, which is started once for the class. It checks
 * that the edit-home sheet reorders favourites when a row's handle is dragged and removes a
 * favourite through its remove button. Each change is confirmed through Backend.favorites.
 */
package ads

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import resources.R
import testing.Backend
import testing.drag
import testing.find
import testing.launchHome
import testing.reachable
import testing.tap
import testing.tapDescribed
import testing.views
import testing.windows

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class HomeEditSheetTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start()
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun editHomeMovesAFavouriteByItsHandleAndRemovesOneByItsButton() {
        // Favourites are compared, in order, as these encoded remote ids.
        val technology = "flipboard/topic%2Ftechnology"
        val daily = "flipboard/feed%2Fdaily"
        val home = launchHome()
        // Casey's favourites, Technology then Daily Picks, are pages of the carousel.
        Backend.settle { find(home.window.decorView, "TECHNOLOGY") != null && find(home.window.decorView, "Today feed title") != null }
        tap(home.window.decorView, "Edit home")
        // The sheet opens as a new window and is taken as the most recent one.
        val sheet = windows().last()
        Backend.settle { find(sheet, "Technology") != null && find(sheet, "Daily Picks") != null }

        // Technology's handle drags its row below Daily Picks'.
        val row = find(sheet, "Technology")!!.parent as ReorderableItemView
        // The handle is picked among the row's descendants by id and by whether a finger reaches
        // it. Dragging it one and a half row heights carries the row past the next one.
        drag(views(row).first { it.id == R.id.reorderHandle && reachable(it) }, row.height * 1.5f)
        Backend.settle { Backend.favorites() == listOf(daily, technology) }
        assertEquals(listOf(daily, technology), Backend.favorites())

        // The remove button is found inside the Daily Picks row by its content description, the
        // localized remove string.
        tapDescribed(find(sheet, "Daily Picks")!!.parent as ReorderableItemView, home.getString(R.string.remove))
        Backend.settle { Backend.favorites() == listOf(technology) }
        assertEquals(listOf(technology), Backend.favorites())
    }
}
