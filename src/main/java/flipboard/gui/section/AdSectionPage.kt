package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import flipboard.model.Ad
import flipboard.service.Section

/**
 * Child class of [SectionPageView] to display a fullscreen ad.
 */
class AdSectionPage(
    context: Context,
    group: Group,
    section: Section,
    sourceSection: Section?,
    navFrom: String,
    val ad: Ad
) : SectionPageView(context, group, section, sourceSection, null, navFrom) {

    init {
        // The header is hidden so the ad fills the whole page.
        headerView?.visibility = GONE
        setImagePage(true)
    }

    override fun drawScores(canvas: Canvas, textPaint: Paint) {} //Scores are not shown on ad pages
}
