/*
 * Opens the share sheet for one feed item over an empty content view and closes when that sheet is
 * dismissed. createIntent packs the section id, item id, source URL and nav-from label as extras.
 * onCreate resolves the section and item from them, and onResume starts SocialActions.shareItem
 * with flipping disabled.
 */
package flipboard.social

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import actions.SocialActions

class IntentShareActivity : FlipboardActivity() {
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private lateinit var navFrom: String

    override fun getScreenName(): String {
        return "intent_share"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The section id extra is required; without it the activity throws during creation.
        val sectionId = intent.getStringExtra("extra_section_id") ?: throw IllegalArgumentException("Required value was null.")
        // When the user lookup returns null, a new Section is built from a TocSection so findItem
        // still has a section to search.
        section = FlipboardManager.instance.user.findSection(sectionId) ?: Section(TocSection(sectionId))
        val itemId = intent.getStringExtra("item_id")
        // When the item is not cached, fall back to opening the source URL outside the app; with
        // no URL the activity just closes.
        item = section.findItem(itemId) ?: run {
            val sourceUrl = intent.getStringExtra("source_url") ?: run {
                finish()
                return
            }
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl)))
            finish()
            return
        }
        setBottomSheetEnabled(true)
        setContentView(View(this))
        // A background colour of 0 is fully transparent, and no default view transformer is
        // applied.
        bottomSheet.setBackgroundColor(0)
        bottomSheet.setDefaultViewTransformer(null)
        // A missing nav-from extra falls back to unknown, which onResume passes to shareItem.
        navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
    }

    override fun onResume() {
        super.onResume()
        bottomSheet.addOnSheetDismissedListener { finish() }
        SocialActions.shareItem(this, item, section, navFrom, flipEnabled = false)
    }

    companion object {
        fun createIntent(context: Context, section: Section, item: PostItem<FeedItem>, navFrom: String): Intent {
            val intent = Intent(context, IntentShareActivity::class.java)
            intent.putExtra("source_url", item.sourceUrl)
            intent.putExtra("extra_section_id", section.remoteId)
            intent.putExtra("item_id", item.id)
            intent.putExtra("flipboard_nav_from", navFrom)
            return intent
        }
    }
}
