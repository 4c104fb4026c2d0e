package flipboard.gui.section

import app.common.ViewUtils
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.model.VendorVerification
import flipboard.service.AdManager3
import flipboard.service.Section
import kotlin.math.max
import kotlin.math.min

/**
 * One page of a section: the items laid out on it by a page template, each in the template's area
 * of the same index, or a special page (an ad, a sidebar box, loading, no content). A page of
 * items is scored by how well its items fit their areas, so the best template can be picked.
 */
class Group private constructor(
    val section: Section?,
    val template: SectionPageTemplate,
    val type: GroupType,
    items: List<FeedItem>
) {
    /** What a group holds. */
    enum class GroupType { REGULAR, AD, PAGEBOX, LOADING, NO_CONTENT, FAVORITE_COVER }

    /** What kind of page a group makes. */
    enum class PageType { REGULAR, AD, PAGEBOX, LOADING, NO_CONTENT, FAVORITE_COVER }

    val items: MutableList<FeedItem> = items.toMutableList()

    /** How well the items fit their areas; higher is better. */
    var score = 0f

    var pagebox: SidebarGroup? = null
        private set
    var ad: AdManager3.AdSlot? = null
        private set
    var hideHeader = false
    var spaceBefore = 0
        private set
    var spaceAfter = 0
        private set
    var portrait = true
        private set

    /** The number shown for the first item when the section numbers its items; 0 for none. */
    var firstItemDisplayNumber = 0
    var franchiseMeta: FranchiseGroupState? = null
    var openMeasurementVerification: List<VendorVerification>? = null
    @JvmField
    var isBrandSafetyOk = false

    val pageType: PageType
        get() = PageType.valueOf(type.name)

    /** Whether the page shows a sidebar box. */
    val isPageboxUsed: Boolean
        get() = pagebox != null

    /** A page with only a special type (loading, no content), no section or items. */
    constructor(type: GroupType) : this(null, blankTemplate, type, emptyList())

    /** A page showing [item] alone, on [template]. */
    constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, type: GroupType) :
        this(section, template, type, listOf(item))

    constructor(section: Section?, template: SectionPageTemplate, items: List<FeedItem>, type: GroupType) :
        this(section, template, type, items)

    /** An ad page: [adHolder] stands for the ad in the item list. */
    constructor(section: Section?, template: SectionPageTemplate, adHolder: FeedItem, ad: AdManager3.AdSlot) :
        this(section, template, GroupType.AD, listOf(adHolder)) {
        this.ad = ad
    }

    /** A page showing the sidebar box [pagebox]. */
    constructor(section: Section?, pagebox: SidebarGroup) : this(section, blankTemplate, GroupType.PAGEBOX, emptyList()) {
        this.pagebox = pagebox
    }

    /**
     * A page of as many of [items] as [template] has areas, scored for the orientation. A template
     * with more areas than there are items cannot be filled and scores lowest.
     */
    constructor(
        section: Section,
        template: SectionPageTemplate,
        items: List<FeedItem>,
        pagebox: SidebarGroup?,
        portrait: Boolean,
        spaceBefore: Int,
        spaceAfter: Int,
        hideHeader: Boolean
    ) : this(section, template, GroupType.REGULAR, items.take(template.numberOfItems)) {
        this.pagebox = pagebox
        this.portrait = portrait
        this.spaceBefore = spaceBefore
        this.spaceAfter = spaceAfter
        this.hideHeader = hideHeader
        val areas = template.getAreas(portrait)
        score = if (this.items.size < areas.size) {
            UNFILLABLE_SCORE
        } else {
            val maxItemLines = ViewUtils.getMaxItemLines()
            val maxHeaderLines = ViewUtils.getMaxHeaderLines()
            areas.indices.sumOf { i -> computeScore(maxItemLines, maxHeaderLines, areas[i], section, this.items[i], portrait, null).toDouble() }.toFloat()
        }
    }

    companion object {
        private const val UNFILLABLE_SCORE = -1000f

        /** Characters of a title that fit a line as wide as the screen. */
        private const val CHARS_PER_FULL_LINE = 40f

        /** A template with one area filling the page. */
        val blankTemplate = SectionPageTemplate(
            name = "blank",
            portraitAreas = listOf(SectionPageTemplate.Area(floatArrayOf(0f, 0f, 1f, 1f)))
        )

        /**
         * How well [item] fits [area] on the screen, with the reasons appended to [why]: see
         * [scoreItem]; a title that needs more lines than the area's share of the screen holds
         * ([maxItemLines], or [maxHeaderLines] for a header-size title in a large area) loses.
         */
        @JvmStatic
        fun computeScore(
            maxItemLines: Int,
            maxHeaderLines: Int,
            area: SectionPageTemplate.Area,
            section: Section?,
            item: FeedItem,
            portrait: Boolean,
            why: StringBuilder?
        ): Float {
            var score = scoreItem(ViewUtils.screenWidth(), ViewUtils.screenHeight(), area, section, item, !portrait, why)
            val widthFraction = area.getWidth(portrait)
            val heightFraction = area.getHeight(portrait)
            val title = item.getTitle()
            if (!title.isNullOrEmpty() && widthFraction > 0f) {
                val linesNeeded = title.length / (CHARS_PER_FULL_LINE * widthFraction)
                val lines = if (widthFraction * heightFraction >= 0.5f) maxHeaderLines else maxItemLines
                val linesAvailable = lines * heightFraction
                if (linesNeeded > linesAvailable) {
                    score -= (linesNeeded - linesAvailable) / max(linesAvailable, 1f)
                    why?.append(" title too long;")
                }
            }
            return score
        }

        /**
         * How well [item] fits [area] of a [width] by [height] page. An image does best in an area
         * of its own shape, and better the more room it gets; an image much smaller than its area
         * loses. Text alone does best in small areas.
         */
        @JvmStatic
        fun scoreItem(
            width: Int,
            height: Int,
            area: SectionPageTemplate.Area,
            section: Section?,
            item: FeedItem,
            isNarrowLayout: Boolean,
            why: StringBuilder?
        ): Float {
            val portrait = !isNarrowLayout
            val areaFraction = area.getWidth(portrait) * area.getHeight(portrait)
            val areaWidth = area.getWidth(portrait) * width
            val areaHeight = area.getHeight(portrait) * height
            val image = item.getAvailableImage()
            if (image == null || image.original_width <= 0 || image.original_height <= 0 || areaHeight <= 0f) {
                why?.append(" text;")
                return 1f - areaFraction
            }
            val ratio = (image.original_width.toFloat() / image.original_height) / (areaWidth / areaHeight)
            val fit = min(ratio, 1f / ratio)
            var score = fit * (1f + 2f * areaFraction)
            why?.append(" image fit ")?.append(fit)?.append(';')
            if (image.original_width < areaWidth / 2) {
                score /= 2
                why?.append(" image too small;")
            }
            return score
        }
    }
}
