/*
 * Draws a square tile for a magazine, a followed section or a TOC section. A background image
 * fills the tile, a title and subtitle sit at the top, an options icon sits in the top right, and
 * small type and private icons run along the bottom. onMeasure forces the height to equal the
 * width and sizes the text around the icons, and onLayout places the children using the widths and
 * heights the layout helper returns. Each bind method clears the image and resets text and icon
 * visibility itself, so a tile can be rebound to any kind of item without keeping earlier state.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.common.StringUtils
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import app.feed.section.SectionItem
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import kotlin.math.max

class MagazineGridItemView(context: Context) : MarginViewGroup(context) {
    init {
        // The init block comes before the bound view properties, and Kotlin runs initializers in
        // declaration order, so the layout is inflated before any of their delegates are created.
        LayoutInflater.from(getContext()).inflate(LayoutRes.magazine_grid_item, this)
    }

    private val backgroundImageView: FLMediaView by bindView(IdRes.magazine_grid_item_background)

    val titleTextView: TextView by bindView(IdRes.magazine_grid_item_title)

    private val subtitleTextView: TextView by bindView(IdRes.magazine_grid_item_subtitle)

    private val typeIconView: ImageView by bindView(IdRes.magazine_grid_item_type_icon)

    private val privateIconView: ImageView by bindView(IdRes.magazine_grid_item_private_icon)

    private val iconsSpacerView: View by bindView(IdRes.magazine_grid_item_icons_spacer)

    private val optionsIconView: ImageView by bindView(IdRes.magazine_grid_item_options_icon)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val contentLeft: Int = paddingLeft
        val contentTop: Int = paddingTop
        // Bounds are relative to this view, so r - l is the width; for a 300px-wide tile with 12px
        // padding, content runs from 12 to 288.
        val contentRight: Int = r - l - paddingRight
        val contentBottom: Int = b - t - paddingBottom

        val layoutHelper = MarginViewGroup.LayoutHelper

        layoutHelper.layout(
            backgroundImageView,
            contentLeft,
            contentTop,
            contentRight,
            contentBottom
        )

        // The width the helper returns is subtracted, so the title stops at the options icon's
        // left edge.
        val rightAlignedContentLeft = contentRight - layoutHelper.layoutRightAligned(
            optionsIconView,
            contentRight,
            contentTop,
            contentBottom,
            Gravity.TOP
        )

        // The subtitle starts right below the title, at contentTop plus the height the title took.
        val subtitleTop = contentTop + layoutHelper.layoutTopAligned(
            titleTextView,
            contentTop,
            contentLeft,
            rightAlignedContentLeft,
            Gravity.START
        )

        // Unlike the title, the subtitle is laid out up to contentRight rather than stopping at
        // the options icon.
        layoutHelper.layoutTopAligned(
            subtitleTextView,
            subtitleTop,
            contentLeft,
            contentRight,
            Gravity.START
        )

        // Bottom icons are placed right to left: the spacer at the far right, the type icon to its
        // left, then the private icon left of that, each right edge taken from the width used
        // before it.
        val iconsRight = contentRight - layoutHelper.layoutRightAligned(
            iconsSpacerView,
            contentRight,
            contentTop,
            contentBottom,
            Gravity.BOTTOM
        )

        val typeRight = iconsRight - layoutHelper.layoutRightAligned(
            typeIconView,
            iconsRight,
            contentTop,
            contentBottom,
            Gravity.BOTTOM
        )

        layoutHelper.layoutRightAligned(
            privateIconView,
            typeRight,
            contentTop,
            contentBottom,
            Gravity.BOTTOM
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(
            View.MeasureSpec.getSize(widthMeasureSpec),
            View.MeasureSpec.EXACTLY
        )

        // The height spec is the exact width, so the tile is square whatever height the parent
        // offers; a 300px-wide spec gives 300x300.
        val heightSpec = widthSpec // View must be a square

        measureView(backgroundImageView, widthSpec, heightSpec)
        // The options icon is measured before the title because widthWithMargins reads its
        // measured size to narrow the title.
        measureView(optionsIconView, widthSpec, heightSpec)
        val layoutHelper = MarginViewGroup.LayoutHelper

        measureChildWithMargins(
            titleTextView,
            widthSpec,
            layoutHelper.widthWithMargins(optionsIconView),
            heightSpec,
            0
        )

        measureView(iconsSpacerView, widthSpec, heightSpec)
        measureView(typeIconView, widthSpec, heightSpec)
        measureView(privateIconView, widthSpec, heightSpec)

        val titleHeight = layoutHelper.heightWithMargins(titleTextView)
        // The taller of the two bottom icons is reserved so the subtitle does not extend into the
        // icon row.
        val iconHeight = max(layoutHelper.heightWithMargins(typeIconView), layoutHelper.heightWithMargins(privateIconView))

        // The height used is the title plus the icon row, leaving the rest of the square to the
        // subtitle; the title and icons must be measured above first.
        measureChildWithMargins(
            subtitleTextView,
            widthSpec,
            0,
            heightSpec,
            titleHeight + iconHeight
        )

        // Passes the square specs on, so this view's own measured size is square too.
        super.onMeasure(widthSpec, heightSpec)
    }

    /**
     * showAuthor only affects magazines; any other SectionItem kind leaves the tile as it was.
     */
    fun bind(magazineGridItem: SectionItem, showAuthor: kotlin.Boolean, showOptions: kotlin.Boolean, placeholder: kotlin.Int) {
        when (magazineGridItem) {
            is SectionItem.MagazineSection -> bindMagazine(
                magazine = magazineGridItem.magazine,
                showDetails = showAuthor,
                showOptions = showOptions,
                placeholder = placeholder
            )

            is SectionItem.TocSectionItem -> bindSection(
                tocSection = magazineGridItem.tocSection,
                showOptions = showOptions,
                placeholder = placeholder
            )
            else -> {}
        }
    }

    private fun bindSection(tocSection: TocSection, showOptions: kotlin.Boolean, placeholder: kotlin.Int) {
        backgroundImageView.clear()

        // The image comes from the user's own copy of the section, looked up by remoteid, not from
        // tocSection; with no match the image is null.
        val image: Image? =
            FlipboardManager.Companion.instance.user.findSection(tocSection.remoteid)?.tocItem?.getAvailableImage()

        ImageLoader.newBuilder(this.context)
            .placeholder(placeholder)
            .load(image)
            .into(backgroundImageView)

        subtitleTextView.text = ""
        titleTextView.text = tocSection.title

        // Sections always show the private icon, and show the topic icon only when the section has
        // a root topic.
        privateIconView.visibility = View.VISIBLE
        typeIconView.visibility = if (tocSection.getRootTopic() != null) {
            View.VISIBLE
        } else {
            View.GONE
        }
        typeIconView.setImageResource(DrawableRes.ic_topic)
        optionsIconView.visibility = if (showOptions) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun bindMagazine(magazine: Magazine, showDetails: kotlin.Boolean, showOptions: kotlin.Boolean, placeholder: kotlin.Int) {
        backgroundImageView.clear()

        ImageLoader.newBuilder(this.context)
            .placeholder(placeholder)
            .load(magazine.image)
            .into(backgroundImageView)

        // Icons and subtitle are reset first and turned back on only when showDetails is true.
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        subtitleTextView.text = ""
        titleTextView.text = magazine.title

        if (showDetails) {
            // The private icon marks magazines for which isMagazineVisible returns false.
            privateIconView.visibility = if (magazine.isMagazineVisible()) {
                View.GONE
            } else {
                View.VISIBLE
            }

            val magazineAuthor = magazine.author
            // Compares the author's id with the signed-in user's uid. When uid is set, a null
            // author also counts as someone else, so the contributor icon shows and the subtitle
            // is null.
            if (magazineAuthor?.userid != FlipboardManager.Companion.instance.user.uid) {
                typeIconView.setImageResource(DrawableRes.ic_contributor)
                typeIconView.visibility = View.VISIBLE
                subtitleTextView.text = if (magazine.author?.authorDisplayName != null) {
                    StringUtils.format(
                        resources.getString(StringRes.magazine_by_author_format),
                        magazine.author.authorDisplayName
                    )
                } else {
                    null
                }
            }
        }

        optionsIconView.visibility = if (showOptions) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Binds a TOC section with its own image and no icons or options, unlike the section path
     * taken by bind.
     */
    fun bindTocSection(tocSection: TocSection, placeholder: kotlin.Int) {
        backgroundImageView.clear()

        ImageLoader.newBuilder(this.context)
            .placeholder(placeholder)
            .load(tocSection.image)
            .into(backgroundImageView)

        subtitleTextView.text = ""
        titleTextView.text = tocSection.title

        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        optionsIconView.visibility = View.GONE
    }
}
