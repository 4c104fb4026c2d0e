package ads

import mk.f_2

/**
 * Passes each event through unchanged; used only to trigger a reload.
 */
class RecommendedBoardsChangedMapper : f_2<Any, Any> {
    @Throws(Exception::class)
    override fun apply(t: Any) = t

    companion object {
        val instance = RecommendedBoardsChangedMapper()
    }
}
