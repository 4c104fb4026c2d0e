/*
 * Shows the partner-ads settings. Its toolbar always carries the settings title, and its fragment
 * container holds a FlintFragment. Launcher.start builds the intent that opens it.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import app.settings.FlintFragment

class PartnerAdsPreferenceActivity : FlipboardActivity() {
    private lateinit var toolbar: FLToolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_partner_ads_preferences)

        toolbar = findViewById(IdRes.toolbar)
        toolbar.clearTitleStyle()
        toolbar.setTitle(StringRes.settings)
        // After the title: a toolbar that holds no title yet would take the window title (the app's label) instead.
        setSupportActionBar(toolbar)
        // This replace runs on every onCreate, including recreation, so any restored fragment is
        // swapped for a new FlintFragment.
        supportFragmentManager.beginTransaction().replace(IdRes.fl_fragment, FlintFragment()).commit()
    }

    override fun getScreenName() = "partner_ads_settings"

    companion object Launcher {
        fun start(context: Context) {
            val intent = Intent(context, PartnerAdsPreferenceActivity::class.java)
            // NEW_TASK allows starting from a context that is not an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

}
