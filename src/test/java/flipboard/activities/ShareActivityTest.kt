/*
 * Exercises the share screen with text handed in directly while signed out, with text that has no
 * link, and with a link or an image sent by another app while signed in with magazines. Shares
 * from another app go through an ACTION_SEND intent resolved by the package manager, so the
 * manifest's intent filter picks the activity class. Tapping a magazine in the bottom sheet then
 * posts to that magazine on the test backend, and the test reads the result back with
 * Backend.posts.
 */
package flipboard.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.Backend
import testing.find
import testing.tap
import java.io.File

@RunWith(RobolectricTestRunner::class)
// A fresh start of the app (its manager made anew), signed out, against the backend stand-in.
@Config(application = Backend.App::class)
class ShareActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    /**
     * Builds the direct-share intent. Only the text varies between tests; the two extras the
     * screen reads stay the same.
     */
    private fun share(text: String) = Intent(RuntimeEnvironment.getApplication(), ShareActivity::class.java)
        .putExtra(Intent.EXTRA_TEXT, text)
        .putExtra("flipboard.extra.navigating.from", "detail")
        .putExtra("flipboard.extra.from.custom.tab", true)

    @Test
    fun sharedLinkOfAnAnonymousUserAsksForSignIn() {
        val activity = Robolectric.buildActivity(ShareActivity::class.java, share("Worth a read: https://news.example/tech/battery")).setup().get()
        // Idles the main looper so posted work has run before the screen's state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertFalse(activity.bottomSheet.isSheetShowing)
        // For a signed-out user a link keeps the screen open with no sheet and starts the account
        // login screen instead.
        assertEquals(AccountLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun textWithoutLinkEndsTheShare() {
        val activity = Robolectric.buildActivity(ShareActivity::class.java, share("no link here")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Text with no URL finishes the screen once posted work has run.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linkSharedFromAnotherAppFlipsIntoTheChosenMagazine() {
        Backend.loginWithMagazines("casey", "reader1")

        // Another app's share: a SEND of text to the package, resolved by the package manager.
        val app = RuntimeEnvironment.getApplication()
        // setPackage limits resolution to this app, so resolveActivity returns this app's share
        // target and no other handler.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.packageName)
            .putExtra(Intent.EXTRA_TEXT, "Worth a read: https://news.example/tech/battery")
        val target = app.packageManager.resolveActivity(send, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(target.name) as Class<ShareActivity>, send.setClassName(app, target.name)).setup().get()
        Backend.settle(20) { find(activity.window.decorView, "Weekend Reading") != null }
        assertTrue(activity.bottomSheet.isSheetShowing)
        tap(activity.window.decorView, "Weekend Reading")
        // Tapping the magazine starts the flip, and the screen finishing marks that the post is
        // done.
        Backend.settle(30) { activity.isFinishing }

        val items = Backend.posts("flipboard/magazine%2F502")
        assertTrue(items.map { it.sourceURL }.toString(), items.any { it.sourceURL == "https://news.example/tech/battery" })
    }

    @Test
    fun imageSharedFromAnotherAppLandsInTheChosenMagazine() {
        Backend.loginWithMagazines("casey", "reader1")
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.cacheDir, "photo.png")
        // Writes a 40 by 30 PNG into the cache directory so the SEND carries a real file URI.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val send = Intent(Intent.ACTION_SEND).setType("image/png").setPackage(app.packageName).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))
        val target = app.packageManager.resolveActivity(send, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(target.name) as Class<ShareActivity>, send.setClassName(app, target.name)).setup().get()
        Backend.settle(20) { find(activity.window.decorView, "Weekend Reading") != null }
        tap(activity.window.decorView, "Weekend Reading")
        Backend.settle(5)

        // The system's permission dialog: Android grants only what the manifest declares, and the user allows it.
        val asked = shadowOf(activity).lastRequestedPermission
        // Every permission the screen asked for must be declared in the manifest before the test
        // grants it.
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toList()
        assertTrue(declared.containsAll(asked.requestedPermissions.toList()))
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // A fresh IntArray is all zeros, which equals PERMISSION_GRANTED, so the screen is told
        // that each requested permission was granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        Backend.settle { activity.isFinishing }

        val posts = Backend.posts("flipboard/magazine%2F502")
        // The uploaded image's post has a source URL under the backend's /img/ path.
        assertTrue(posts.map { it.sourceURL }.toString(), posts.any { it.sourceURL!!.startsWith(Backend.url + "/img/") })
    }
}
