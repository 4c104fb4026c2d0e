package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

/**
 * The fixed page layouts that the section pager picks by name (as against the size-dependent ones
 * of [PageTemplates]): a blank page, whole-page items, numbered lists and franchise layouts.
 * Frames are x, y, width and height as fractions of the page.
 */
object SectionPageTemplates {
    private val wholePage = floatArrayOf(0f, 0f, 1f, 1f)

    /** A plain page: one item (a cover, an album) on the whole of it. */
    @JvmField
    val blank = SectionPageTemplate(name = "blank", portraitAreas = listOf(Area(wholePage)))

    /** A video that fills the page. */
    @JvmField
    val FULL_PAGE_VIDEO = single("fullPageVideo", fullBleed = true)

    /** The carousel of the home page, on the whole page. */
    @JvmField
    val HOME_CAROUSEL = single("homeCarousel", fullBleed = true)

    /** A sponsored storyboard, on the whole page. */
    @JvmField
    val SPONSORED_STORYBOARD = single("sponsoredStoryboard", fullBleed = true)

    /** A discovery module (a row of tiles), on the whole page. */
    @JvmField
    val discoveryModuleTemplate = single("discoveryModule")

    /** Numbered items on a tablet: five rows, one item each. */
    @JvmField
    val numberedTablet = SectionPageTemplate(name = "numberedTablet", types = listOf("numbered"),
        portraitAreas = (0 until 5).map { i -> Area(floatArrayOf(0f, i / 5f, 1f, 1 / 5f)) })

    /** Numbered items on a tablet, in two columns of three. */
    @JvmField
    val numberedTabletAlternate = SectionPageTemplate(name = "numberedTabletAlternate", types = listOf("numbered"),
        portraitAreas = (0 until 6).map { i -> Area(floatArrayOf((i / 3) / 2f, (i % 3) / 3f, .5f, 1 / 3f)) })

    /** Three items of equal size, stacked (side by side in landscape). */
    @JvmField
    val equalStack = SectionPageTemplate(name = "equalStack", types = listOf("stack"),
        portraitAreas = (0 until 3).map { i -> Area(floatArrayOf(0f, i / 3f, 1f, 1 / 3f), floatArrayOf(i / 3f, 0f, 1 / 3f, 1f)) })

    /** A cover item on top and three items in a row below it. */
    @JvmField
    val threeUpCover = SectionPageTemplate(name = "threeUpCover", types = listOf("cover"),
        portraitAreas = listOf(Area(floatArrayOf(0f, 0f, 1f, .5f), fullBleedPortrait = true, fullBleedLandscape = true)) +
            (0 until 3).map { i -> Area(floatArrayOf(i / 3f, .5f, 1 / 3f, .5f)) })

    /** Four items in a two by two grid. */
    @JvmField
    val fourUpGrid = SectionPageTemplate(name = "fourUpGrid", types = listOf("grid"),
        portraitAreas = (0 until 4).map { i -> Area(floatArrayOf((i % 2) / 2f, (i / 2) / 2f, .5f, .5f)) })

    private fun single(name: String, fullBleed: Boolean = false) =
        SectionPageTemplate(name = name, types = listOf("single"),
            portraitAreas = listOf(Area(wholePage, fullBleedPortrait = fullBleed, fullBleedLandscape = fullBleed)))
}
