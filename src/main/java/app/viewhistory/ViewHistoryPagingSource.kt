package app.viewhistory

import kotlin.math.absoluteValue
import z1.t0_2
import z1.v0_2

class ViewHistoryPagingSource(
    private val viewHistoryDao: ViewHistoryDao,
    private val searchQuery: String?
) : t0_2<Long, ViewHistoryEntity>() {
    override suspend fun f(params: t0_2.a_2<Long>): t0_2.b_2<Long, ViewHistoryEntity> {
        return try {
            // A missing key is treated as -1, so the first load runs in reverse order from time 1.
            val key = params.a() ?: -1L
            // A negative key requests the items before the given time
            val reverseOrder = key < 0L
            val entities = if (searchQuery == null) {
                viewHistoryDao.loadItems(key.absoluteValue, reverseOrder, params.b())
            } else {
                viewHistoryDao.searchItems(key.absoluteValue, reverseOrder, searchQuery, params.b())
            }
            // The previous key is the negated time of the first row, so paging backward asks for
            // items before it; the next key is the last row's time, unnegated.
            t0_2.b_2.b_3(
                entities,
                entities.firstOrNull()?.timeViewedSeconds?.times(-1),
                entities.lastOrNull()?.timeViewedSeconds
            )
        } catch (ex: Exception) {
            // Any database failure becomes an error result instead of crashing the collector.
            t0_2.b_2.a_2(ex)
        }
    }

    /**
     * Refresh always restarts from -1 rather than from the current scroll position.
     */
    override fun d(state: v0_2<Long, ViewHistoryEntity>): Long? = -1L
}
