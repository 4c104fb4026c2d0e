package focus

import android.view.View
import android.view.ViewGroup
import paging.ActivePager

object FocusUtils {
    /** Tells every pager in [view]'s tree, the view itself included, whether it is active. */
    fun setActive(view: View?, active: Boolean) {
        when (view) {
            is ActivePager -> view.setActiveAndNotify(active)
            is ViewGroup -> for (i in 0 until view.childCount) setActive(view.getChildAt(i), active)
        }
    }
}
