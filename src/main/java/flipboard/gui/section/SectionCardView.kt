/*
 * A card view for a section that shows an optional cover image and a button whose look and click
 * behavior depend on the kind of section. The constructor inflates the layout and hides both
 * views. bind must then run to attach the click listener and to set isAvailable and isCoverStyle.
 * onVisibilityChanged reads isCoverStyle to show a personalize tip. handleClick picks a menu or
 * sheet for the section.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import actions.UserCommsPresenter
import actions.activity
import flipboard.gui.ActionMenu
import flipboard.gui.FLChameleonImageView
import flipboard.io.FavoritesManager
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import ads.AdImpressionTarget
import ads.MagazineActions
import ads.SectionActions
import ads.TopicPickerSheet
import observers.ObserverAdapter

class SectionCardView constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), AdImpressionTarget {

    private val imageView: ImageView
    private val chameleonImageView: FLChameleonImageView
    /**
     * The layout's own button background is kept so that a later non-cover bind can restore it
     * after a cover-style bind replaced it.
     */
    private val defaultButtonBackground: Drawable?
    private var isAvailable: Boolean = false
    private var isCoverStyle: Boolean = false

    init {
        inflate(context, LayoutRes.section_card, this)
        imageView = findViewById(IdRes.section_card_image)
        imageView.visibility = View.GONE
        chameleonImageView = findViewById(IdRes.section_card_button)
        defaultButtonBackground = chameleonImageView.background
        chameleonImageView.visibility = View.GONE
    }

    /**
     * Each call replaces the click listener, so clicks always act on the section bound last.
     */
    fun bind(section: Section, showLastFetchedImage: Boolean) {

        chameleonImageView.setOnClickListener { view: View ->
            handleClick(section, this, view)
        }

        val user = FlipboardManager.instance.user
        // The button is shown only for personalized or dynamic-feed sections, or for sections the
        // user can follow.
        isAvailable = section.isPersonalized ||
            section.meta.dynamicFeed ||
            user.canFollow(section)

        // && binds tighter than ||, so a board counts only when it has a root, while cover stories
        // and topics always count.
        isCoverStyle = section.isCoverStories || section.isTopic ||
            section.isBoard && !section.isBoardWithNoRoot

        if (isCoverStyle) {
            chameleonImageView.setImageResource(DrawableRes.section_card_button_cover)
            chameleonImageView.setBackgroundResource(DrawableRes.section_card_button_cover_background)
        } else {
            chameleonImageView.setImageResource(DrawableRes.section_card_button_default)
            chameleonImageView.background = defaultButtonBackground
        }
        // The cover image is shown only for cover-stories sections, and only when the caller asks
        // for the last fetched image.
        imageView.visibility = if (showLastFetchedImage && section.isCoverStories) View.VISIBLE else View.GONE
        chameleonImageView.visibility = if (isAvailable) View.VISIBLE else View.GONE
    }

    /**
     * Shows the personalize tip whenever it is called with true for a cover-style card. It returns
     * the given flag unchanged.
     */
    override fun onVisibilityChanged(isVisible: Boolean): Boolean {
        if (isVisible && isCoverStyle) {
            val activity = this.activity
            UserCommsPresenter.instance.showPersonalizeTip(activity, chameleonImageView)
        }
        return isVisible
    }

    /**
     * Order matters: a dynamic feed gets the favorite menu even if it is also a magazine, and
     * boards with no root are caught before the general board branch. Sections that match no
     * branch do nothing on click.
     */
    private fun handleClick(section: Section, view: SectionCardView, v: View) {
        if (section.meta.dynamicFeed) {
            val popUp = ActionMenu(this.context, v)
            popUp.addItemById(StringRes.section_card_menu_action) {
                FavoritesManager.addFavorite(section, "home_carousel").subscribe(ObserverAdapter())
            }
            popUp.show()
        } else if (section.isMagazine) {
            val user = FlipboardManager.instance.user
            // Looks up the user's magazine by the section's magazineTarget to pass it to the
            // magazine menu.
            val magazine: Magazine = user.findMagazine(section.meta.magazineTarget)
            MagazineActions.showMagazineMenu(view.activity, section, magazine,
                UsageEvent.MethodEventData.overflow_menu, "home_carousel")
        } else if (section.isBoardWithNoRoot) {
            SectionActions.showSectionOptions(view.activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.isCoverStories || section.isTopic || section.isBoard) {
            TopicPickerSheet.launcher.show(activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
        }
    }
}
