package start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.LaunchActivity
import flipboard.app.MainApplication
import flipboard.service.FlipboardManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.texts

/**
 * The start command's runner (build/start.sh): Robolectric is the device. It creates the application, launches
 * LaunchActivity from the launcher intent, follows it to the screen it opens and prints that screen's activity and
 * texts; then, with the first launch completed, launches again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AppStart.DeviceApplication::class)
class AppStart {
    /** The app on a device whose base-URL setting (read once, at process start) points at the backend stand-in. */
    class DeviceApplication : MainApplication() {
        override fun onCreate() {
            System.getProperty("backend.url")?.let {
                getSharedPreferences("flipboard_settings", 0).edit().putString("pref_key_flap_base_url_override", it).commit()
            }
            super.onCreate()
        }
    }

    @Test
    fun start() {
        show("first launch", launch())
        FlipboardManager.instance.markFirstLaunchDone()
        show("later launch", launch())
    }

    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        val next: Intent = shadowOf(launcher).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(next.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(screen, next).setup().get()
    }

    private fun show(label: String, activity: Activity) {
        // The device's main thread keeps running while the screen's requests to the backend come back.
        repeat(15) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle() }
        println("== $label: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
    }
}
