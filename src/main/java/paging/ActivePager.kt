package paging

/** A pager that is told whether it is the one on screen, and passes that on to its current page. */
interface ActivePager {
    fun setActiveAndNotify(active: Boolean): Boolean
}
