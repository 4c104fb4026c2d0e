/*
 * An identity Rx function that passes each event through unchanged, through one shared instance.
 */
package ads

import io.reactivex.rxjava3.functions.Function

class RecommendedBoardsChangedMapper : Function<Any, Any> {
    @Throws(Exception::class)
    override fun apply(t: Any) = t

    companion object {
        val instance = RecommendedBoardsChangedMapper()
    }
}
