/*
 * A placeholder section page that stands in for content while a section loads. It wraps a
 * synthetic LOADING group and shows an inflated NoContentView, whose loading indicator is switched
 * on and off through the main-thread runner. Lifecycle hooks, score drawing and paging are turned
 * off.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import app.common.getThemeValue
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.resources.R.attr as ColorRes
import resources.R.layout as LayoutRes

class LoadingSectionPage : SectionPageView {

    /**
     * Inflated without a parent, and first used in the constructor body, after the superclass
     * constructor has run.
     */
    private val noContentView: NoContentView by lazy {
        View.inflate(context, LayoutRes.noContentView, null) as NoContentView
    }

    /**
     * The placeholder group takes the first loaded page template, so at least one template must
     * exist; hideHeader is copied onto that group.
     */
    constructor(context: Context, section: Section, sourceSection: Section?, navFrom: String, hideHeader: Boolean = false)
         : super(context, Group(null, FlipboardManager.instance.pageTemplates[0], FeedItem("synthetic-client-unknown-item-type"), Group.GroupType.LOADING).apply {
            this.hideHeader = hideHeader
        }, section, sourceSection, null, navFrom) {
        setBackgroundColor(context.getThemeValue(ColorRes.background))
        noContentView.section = section
        addItemViewHolder(noContentView)
    }

    /**
     * Both toggles go through runOnMainFunction, so the view's loading state is changed from the
     * main runner rather than the caller's thread.
     */
    fun showLoading() {
        FlipboardManager.instance.runOnMainFunction {
            noContentView.setLoading(true)
        }
    }

    fun hideLoading() {
        FlipboardManager.instance.runOnMainFunction {
            noContentView.setLoading(false)
        }
    }

    override fun onStarted() {
        // Do nothing.
    }

    override fun onStopped(timeMillis: Long) {
        // Do nothing.
    }

    override fun drawScores(canvas: Canvas, textPaint: Paint) {
        // Do nothing.
    }

    /**
     * Turned off so users cannot page past the loading indicator.
     */
    override fun isPagingEnabled() = false
}
