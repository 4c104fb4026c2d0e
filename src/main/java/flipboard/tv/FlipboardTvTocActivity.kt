/*
 * Lists the user's sections that pass isThanksSection as plain text rows and opens the tapped one
 * through SectionNavigator. The navFrom given to launch is passed along, or the screen name when
 * the extra is missing.
 */
package flipboard.tv

import actions.isThanksSection
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager

/**
 * The TV sections the user follows (those of their subscriptions), one a line; a tap opens one.
 */
class FlipboardTvTocActivity : FlipboardActivity() {

    override fun getScreenName(): String = "flipboard_tv_toc"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Filtered once here; click positions index into this same list, so it must keep the
        // adapter's order.
        val sections = FlipboardManager.instance.user.sections.filter { it.isThanksSection() }
        val listView = ListView(this)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, sections.map { it.displayTitle })
        listView.setOnItemClickListener { _, _, position, _ ->
            SectionNavigator.forSection(sections[position]).navigate(this, intent.getStringExtra(EXTRA_NAV_FROM) ?: "flipboard_tv_toc")
        }
        setContentView(listView)
    }

    companion object {
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        /**
         * The navFrom travels as an intent extra and is read back on each tap.
         */
        fun launch(activity: Activity, navFrom: String) {
            activity.startActivity(Intent(activity, FlipboardTvTocActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom))
        }
    }
}
