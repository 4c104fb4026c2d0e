/*
 * Checks the SharedPreferences property delegates. longPreference stores under the property's own
 * name and reads -1 when unset. stringPreference stores under the key it is given and reads null
 * when unset.
 */
package app.common

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceDelegatesTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("delegates", Context.MODE_PRIVATE)

    private inner class Settings {
        var lastSync by prefs.longPreference()
        var userName by prefs.stringPreference("user_name")
    }

    @Test
    fun propertiesReadDefaultsAndWriteUnderPropertyNameOrGivenKey() {
        val settings = Settings()
        assertEquals(-1L, settings.lastSync)
        assertNull(settings.userName)

        settings.lastSync = 42L
        settings.userName = "ann"
        assertEquals(42L, prefs.getLong("lastSync", 0L))
        assertEquals("ann", prefs.getString("user_name", null))

        // A value written straight to the store is what the property reads next, so each read goes
        // to the store.
        prefs.edit().putLong("lastSync", 7L).commit()
        assertEquals(7L, settings.lastSync)
    }
}
