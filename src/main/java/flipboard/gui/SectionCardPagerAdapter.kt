/*
 * Feeds a ViewPager with one SectionCardView per config section. Each page resolves or creates the
 * user's Section for its entry, binds the card and adds it to the container. The card itself is
 * the page key: isViewFromObject matches it by identity, and destroyItem removes it.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import flipboard.gui.section.SectionCardView
import flipboard.model.ConfigSection
import flipboard.service.FlipboardManager

/** Pages of section cards, one for each of the given content guide sections. */
class SectionCardPagerAdapter(private val context: Context, private val sections: List<ConfigSection>) : PagerAdapter() {
    override fun getCount(): Int = sections.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val configSection = sections[position]
        // A null remoteid becomes an empty id string, so the lookup always gets a non-null id.
        val section = FlipboardManager.instance.user.getOrCreateSection(
            configSection.remoteid?.toString().orEmpty(), configSection.feedType, configSection.title,
            configSection.service, configSection.imageURL, false
        )
        val card = SectionCardView(context)
        card.bind(section, true)
        container.addView(card)
        return card
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
}
