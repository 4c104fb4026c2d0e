package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

/**
 * The page layouts a section's items are grouped into, made for the screen's size in dp (width is
 * the shorter side). Phones get stacks of one to three items, taller phones also three in a
 * column; tablets (600 dp and wider) also get grids of four and six.
 */
object PageTemplates {
    @Volatile
    private var templates: List<SectionPageTemplate> = emptyList()

    /** The templates last made by [createTemplates]; empty before that. */
    @JvmStatic
    fun getTemplates(): List<SectionPageTemplate> = templates

    @JvmStatic
    fun createTemplates(width: Int, height: Int): List<SectionPageTemplate> {
        val tablet = width >= 600
        val tall = width > 0 && height.toFloat() / width >= 1.9f
        val list = ArrayList<SectionPageTemplate>()
        list.add(SectionPageTemplate(name = "single", description = "one item on the whole page", types = listOf("single"),
            portraitAreas = listOf(Area(floatArrayOf(0f, 0f, 1f, 1f)))))
        list.add(SectionPageTemplate(name = "twoUp", description = "two items, stacked in portrait and side by side in landscape",
            types = listOf("two"),
            portraitAreas = listOf(Area(frame(0f, 0f, 1f, .5f), frame(0f, 0f, .5f, 1f)), Area(frame(0f, .5f, 1f, .5f), frame(.5f, 0f, .5f, 1f)))))
        list.add(SectionPageTemplate(name = "heroAndTwo", description = "a large item above (or beside) two small ones",
            types = listOf("hero"), allowOverlayLogo = true,
            portraitAreas = listOf(
                Area(frame(0f, 0f, 1f, .6f), frame(0f, 0f, .6f, 1f)),
                Area(frame(0f, .6f, .5f, .4f), frame(.6f, 0f, .4f, .5f)),
                Area(frame(.5f, .6f, .5f, .4f), frame(.6f, .5f, .4f, .5f))
            )))
        if (tall || tablet) {
            list.add(SectionPageTemplate(name = "threeStack", description = "three items in a column (in a row in landscape)",
                types = listOf("stack"), maxFrequency = .5f,
                portraitAreas = (0 until 3).map { i -> Area(frame(0f, i / 3f, 1f, 1 / 3f), frame(i / 3f, 0f, 1 / 3f, 1f)) }))
        }
        if (tablet) {
            list.add(SectionPageTemplate(name = "fourGrid", description = "four items in a two by two grid", types = listOf("grid"),
                portraitAreas = (0 until 4).map { i -> Area(frame((i % 2) / 2f, (i / 2) / 2f, .5f, .5f)) }))
            list.add(SectionPageTemplate(name = "sixGrid", description = "six items, two across in portrait and three across in landscape",
                types = listOf("grid"), maxFrequency = .3f, allowedAsFirstPage = false,
                portraitAreas = (0 until 6).map { i ->
                    Area(frame((i % 2) / 2f, (i / 2) / 3f, .5f, 1 / 3f), frame((i % 3) / 3f, (i / 3) / 2f, 1 / 3f, .5f))
                }))
        }
        templates = list
        return list
    }

    /** x, y, width and height as fractions of the page. */
    private fun frame(x: Float, y: Float, w: Float, h: Float) = floatArrayOf(x, y, w, h)
}
