package app.viewhistory

/**
 * Picks out the row that ends the view history list: the oldest row loaded so far, which
 * [lastLoaded] gives.
 */
class ViewHistoryItemFilter(private val lastLoaded: () -> ViewHistoryEntity?) {
    fun predicate(): ViewHistoryEntity? = lastLoaded()
}
