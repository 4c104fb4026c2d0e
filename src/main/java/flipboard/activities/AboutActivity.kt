/*
 * The about screen builds its layout in code. A line with the app title, version name and version
 * code sits above a frame that takes the rest of the height, and the licenses fragment is put into
 * that frame.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.R.id as IdRes
import app.resources.R.string as StringRes
import app.ui.LicensesFragment
import flipboard.service.FlipboardManager

/**
 * The about screen opened from settings: the app's name and version above the licenses page.
 */
class AboutActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = FlipboardManager.requireInstance()
        val versionView = TextView(this).apply {
            // Reads as the title, a space, the version name, a comma and the version code.
            text = getString(StringRes.flipboard_app_title) + " " + manager.getAppVersionName() + ", " + manager.getAppVersionCode()
        }
        // A fixed id lets the fragment manager put a restored fragment back into this frame after
        // recreation.
        val licenses = FrameLayout(this).apply { id = IdRes.fl_fragment }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(versionView)
            // Height 0 with weight 1 lets the frame fill all the space below the version line.
            addView(licenses, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // After recreation the fragment manager restores the licenses fragment itself, so adding
        // it again would be wasted work.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(licenses.id, LicensesFragment.newInstance()).commit()
        }
    }

    override fun getScreenName() = "about"
}
