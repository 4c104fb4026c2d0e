/*
 * Fills a storyboard tile from a feed item and handles taps on it. bind derives a section from the
 * item and stores both on the tile. It then sets the title, the image, a magazine author byline
 * and a follower count, hiding any text view left empty. A tap navigates to the stored section and
 * records a click, both tagged as coming from the discovery module.
 */
package app.feed.holders

import actions.SectionFactory
import android.content.Context
import app.common.setTextOrHide
import app.resources.R.string as StringRes
import app.usage.AdTracker
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionTextUtil
import flipboard.gui.section.item.BaseStoryboardTile
import flipboard.model.FeedItem
import flipboard.util.ImageLoader

class FeedItemBinder(private val tile: BaseStoryboardTile) {

    init {
        tile.setOnClickListener { view ->
            val section = tile.suggestedSection
            val tileItem = tile.tileItem

            // Taps are ignored on a tile that has not been bound, or whose item yields no section.
            if (tileItem != null && section != null) {
                SectionNavigator.create(section)
                    .navigateTo(view.context, "discovery_module")
                AdTracker.trackSectionClick(tileItem, section, "discovery_module", null, null)
            }
        }
    }

    fun bind(tileItem: FeedItem) {
        val section = SectionFactory.sectionFromItem(tileItem)

        tile.suggestedSection = section
        tile.tileItem = tileItem
        tile.titleView.setTextOrHide(tileItem.title)

        ImageLoader.newBuilder(tile.context)
            .load(tileItem.availableImage)
            .into(tile.imageView)

        val authorDisplayName = tileItem.authorDisplayName

        tile.primarySubTitleView.setTextOrHide(
            if (section != null && section.isMagazine && authorDisplayName != null) {
                buildAuthorByline(tile.context, authorDisplayName)
            } else {
                null
            }
        )

        tile.secondarySubTitleView.setTextOrHide(
            tileItem.section?.run {
                buildFollowerText(tile.context, followers)
            }
        )
    }

    private fun buildAuthorByline(context: Context, authorName: String): String {
        return context.getString(StringRes.magazineByline, authorName)
    }

    private fun buildFollowerText(context: Context, followers: Int): String {
        return SectionTextUtil.getHumanReadableFollowerCount(context, followers.toLong())
    }

}
