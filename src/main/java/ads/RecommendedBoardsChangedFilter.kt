/*
 * An Rx predicate that passes only events of the aliased UserAccountSection type, through one
 * shared instance.
 */
package ads

import flipboard.service.UserAccountSection as RecommendedBoardsChanged
import io.reactivex.rxjava3.functions.Predicate

class RecommendedBoardsChangedFilter : Predicate<Any> {
    override fun test(t: Any) = t is RecommendedBoardsChanged

    companion object {
        val instance = RecommendedBoardsChangedFilter()
    }
}
