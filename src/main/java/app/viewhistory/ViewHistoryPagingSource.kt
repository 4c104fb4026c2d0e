/*
 * Loads view-history pages from the DAO, either listing everything or searching by query. Keys are
 * signed viewing times in seconds, and the sign selects the direction. Each page hands back a
 * negated previous key and a positive next key.
 */
package app.viewhistory

import kotlin.math.absoluteValue
import androidx.paging.PagingSource
import androidx.paging.PagingState

class ViewHistoryPagingSource(
    private val viewHistoryDao: ViewHistoryDao,
    private val searchQuery: String?
) : PagingSource<Long, ViewHistoryEntity>() {
    override suspend fun load(params: LoadParams<Long>): LoadResult<Long, ViewHistoryEntity> {
        return try {
            // A null key on the first load becomes -1, so the DAO receives time 1 with
            // reverseOrder true.
            val key = params.key ?: -1L
            // A negative key requests the items before the given time
            val reverseOrder = key < 0L
            val entities = if (searchQuery == null) {
                viewHistoryDao.loadItems(key.absoluteValue, reverseOrder, params.loadSize)
            } else {
                viewHistoryDao.searchItems(key.absoluteValue, reverseOrder, searchQuery, params.loadSize)
            }
            LoadResult.Page(
                entities,
                entities.firstOrNull()?.timeViewedSeconds?.times(-1),
                entities.lastOrNull()?.timeViewedSeconds
            )
        } catch (ex: Exception) {
            LoadResult.Error(ex)
        }
    }

    /**
     * Refresh always restarts from -1, the same key as the initial load, whatever the scroll
     * position.
     */
    override fun getRefreshKey(state: PagingState<Long, ViewHistoryEntity>): Long? = -1L
}
