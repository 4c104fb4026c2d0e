/*
 * Gives a plain view the DetailView interface as one fixed page: the index stays 0, page changes
 * are ignored, and drawing ignores pageIndex.
 */
package flipboard.app.flipping

import android.graphics.Canvas
import android.view.View

/**
 * A single view shown as one page.
 */
class ViewDetailView(private val view: View) : DetailView {
    override fun getCurrentPage(): Int = 0

    override fun getPageCount(): Int = 1

    override fun setCurrentPage(page: Int) {}

    override fun setNextViewIndex(next: Int) {}

    override fun drawPage(canvas: Canvas, pageIndex: Int) {
        view.draw(canvas)
    }

    /**
     * The active state is passed on only if the wrapped view is itself a DetailView; otherwise the
     * call returns false.
     */
    override fun setActive(active: Boolean): Boolean = (view as? DetailView)?.setActive(active) ?: false

    override fun getView(): View = view
}
