/*
 * Checks two FlipboardManager behaviours after core initialization. First, the first-launch flag
 * stays set until marked done and is stored in the global prefs. Second, when the config is read
 * from config.json in the shared directory, the values in this device type's idiom block override
 * the top-level values, and the other idiom's block is ignored.
 */
package flipboard.service

import flipboard.app.CoreInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FlipboardManagerTest {
    @Before
    fun start() {
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun firstLaunchHoldsUntilMarkedDone() {
        val manager = FlipboardManager.instance
        // With the key removed, the default must read as a first launch.
        manager.getPrefs().edit().remove("do_first_launch").commit()
        assertTrue(manager.isFirstLaunch())
        manager.markFirstLaunchDone()
        assertFalse(manager.isFirstLaunch())
        assertFalse(GlobalPrefs.getGlobalSharedPrefs().getBoolean("do_first_launch", true))
    }

    @Test
    fun configTakesThisDevicesIdiomValuesOverTheTopLevel() {
        val manager = FlipboardManager.instance
        val mine = manager.getDeviceType()
        val other = if (mine == "aphone") "apad" else "aphone"
        val file = File(manager.sharedDirectory, "config.json")
        file.parentFile!!.mkdirs()
        // Any _processed file beside config.json is deleted before the new config is written.
        File(file.path + "_processed").delete()
        file.writeText("""{"privacyPolicyURLString": "all", "termsOfUseURLString": "all",
            "idioms": {"$mine": {"privacyPolicyURLString": "mine"}, "$other": {"termsOfUseURLString": "other"}}}""")
        val config = ConfigManager.getConfig()
        assertEquals("mine", config.privacyPolicyURLString)
        // termsOfUseURLString is overridden only under the other idiom, so the top-level value all
        // stays.
        assertEquals("all", config.termsOfUseURLString)
    }
}
