package flipboard.gui

/**
 * Places views that float over a feed (such as video ads) at the feed position they belong to,
 * and reports when a floating view is hidden again.
 */
interface FloatingViewCoordinator {
    fun addFloatingView(holder: AdViewHolder<*>, position: Int)

    fun removeFloatingView(position: Int)

    fun setOnFloatingViewHidden(listener: () -> Unit)
}
