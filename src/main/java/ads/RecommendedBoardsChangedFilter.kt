package ads

import flipboard.service.RecommendedBoardsChanged
import mk.g_2

/**
 * Passes only RecommendedBoardsChanged events from the user event bus.
 */
class RecommendedBoardsChangedFilter : g_2<Any> {
    override fun test(t: Any) = t is RecommendedBoardsChanged

    companion object {
        val instance = RecommendedBoardsChangedFilter()
    }
}
