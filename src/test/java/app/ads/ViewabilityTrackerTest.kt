/*
 * Checks how ViewabilityTracker creates sessions and orders its calls, and checks
 * ErrorHandlerSetup.getDeviceVolume, under Robolectric. A session exists only after
 * ErrorHandlerSetup.activate. The handler given to activate collects the errors that impression
 * calls made out of order report, instead of those errors being thrown.
 */
package app.ads

import android.content.Context
import android.media.AudioManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewabilityTrackerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun sessionsAreMadeOnlyOnceMeasurementIsActiveAndTheirFailuresAreLoggedNotThrown() {
        val adView = View(app)
        // Before activation, no session is created for the view.
        assertNull(ViewabilityTracker.createSession(adView, app, emptyList()))

        val logged = mutableListOf<Throwable>()
        ErrorHandlerSetup.activate(app, "1.0", false) { t, _ -> logged += t }
        val tracker = ViewabilityTracker.createSession(adView, app, emptyList())!!

        // an impression before the session starts is refused by the SDK: logged, not thrown
        assertNull(tracker.recordImpression())
        assertEquals(1, logged.size)
        assertNotNull(tracker.startSession())
        assertNotNull(tracker.recordImpression())
        tracker.finishSession()
        // After finish, an impression is refused again, which gives the second logged error; both
        // refusals are IllegalStateException.
        assertNull(tracker.recordImpression())
        assertEquals(2, logged.size)
        assertTrue(logged.all { it is IllegalStateException })
    }

    @Test
    fun deviceVolumeIsTheMusicStreamShareOfItsMaximum() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(audio).setStreamMaxVolume(15)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        // Volume is the music stream's current level over its maximum: 6 of 15 gives 0.4.
        assertEquals(0.4f, ErrorHandlerSetup.getDeviceVolume(app), 0.0001f)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        // At level zero the share is exactly 0.
        assertEquals(0f, ErrorHandlerSetup.getDeviceVolume(app), 0f)
    }
}
