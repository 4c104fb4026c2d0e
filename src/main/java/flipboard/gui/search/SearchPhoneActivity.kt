/*
 * A full-screen search activity that hosts a SearchView2 seeded with an optional search term
 * passed in through an intent extra.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity

class SearchPhoneActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        swipeEnabled = false

        // May be null when start was given no term.
        val searchTerm = intent.getStringExtra("search_term")

        val search = SearchView2(this, searchTerm, false, null)
        setContentView(search.contentView)
    }

    override fun getScreenName(): String = "search"

    companion object {
        @JvmStatic
        fun start(c: Context, searchTerm: String?) {
            Intent(c, SearchPhoneActivity::class.java).apply {
                putExtra("search_term", searchTerm)
                c.startActivity(this)
            }

            // Only an Activity can override its transition, so starting from another Context keeps
            // the default animation.
            if (c is Activity) {
                c.overridePendingTransition(0, 0)
            }
        }
    }
}
