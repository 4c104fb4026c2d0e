package flipboard.model

/**
 * A row of the search suggestions: a heading or a recent or trending search.
 */
class SuggestedSearchItem(val itemText: String, val isHeaderTitle: Boolean, val type: String) {
    companion object {
        const val TYPE_RECENT = "recent"
        const val TYPE_TRENDING = "trending"
    }
}
