package flipboard.app.flipping

import android.graphics.Canvas
import android.view.View

/**
 * Content shown as flippable pages: which page is showing, how many there are, and drawing one of
 * them into a flip.
 */
interface DetailView {
    fun getCurrentPage(): Int

    fun getPageCount(): Int

    fun setCurrentPage(page: Int)

    fun setNextViewIndex(next: Int)

    fun drawPage(canvas: Canvas, pageIndex: Int)

    /** Tells the content whether it is on screen; returns whether it took note. */
    fun setActive(active: Boolean): Boolean

    fun getView(): View

    fun refresh() {
        getView().invalidate()
    }
}
