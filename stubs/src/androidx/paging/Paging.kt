// Stand-in for AndroidX Paging 3 (androidx.paging: PagingSource, Pager, PagingConfig, PagingData, PagingState,
// PagingDataAdapter, LoadState, CombinedLoadStates, cachedIn), which Maven Central does not serve. It keeps only
// what the callers use: a pager loads every page of its source in order and the adapter shows them all.
package androidx.paging

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class PagingConfig(val pageSize: Int)

class PagingState<Key : Any, Value : Any>(val pages: List<PagingSource.LoadResult.Page<Key, Value>>, val config: PagingConfig)

abstract class PagingSource<Key : Any, Value : Any> {
    sealed class LoadParams<Key : Any>(val loadSize: Int) {
        abstract val key: Key?

        class Refresh<Key : Any>(override val key: Key?, loadSize: Int) : LoadParams<Key>(loadSize)
        class Append<Key : Any>(override val key: Key, loadSize: Int) : LoadParams<Key>(loadSize)
    }

    sealed class LoadResult<Key : Any, Value : Any> {
        data class Error<Key : Any, Value : Any>(val throwable: Throwable) : LoadResult<Key, Value>()
        data class Page<Key : Any, Value : Any>(val data: List<Value>, val prevKey: Key?, val nextKey: Key?) :
            LoadResult<Key, Value>()
    }

    abstract suspend fun load(params: LoadParams<Key>): LoadResult<Key, Value>

    abstract fun getRefreshKey(state: PagingState<Key, Value>): Key?
}

/** The items of one run of a pager, loaded when an adapter takes them. */
class PagingData<T : Any> internal constructor(internal val loadAll: suspend () -> List<T>)

class Pager<Key : Any, Value : Any>(
    private val config: PagingConfig,
    private val initialKey: Key? = null,
    private val pagingSourceFactory: () -> PagingSource<Key, Value>
) {
    val flow: Flow<PagingData<Value>> = flow {
        emit(PagingData { loadPages(pagingSourceFactory()) })
    }

    /**
     * All pages are fetched at once, unlike AndroidX Paging, which loads pages as items near them
     * are shown.
     */
    private suspend fun loadPages(source: PagingSource<Key, Value>): List<Value> {
        val items = ArrayList<Value>()
        var params: PagingSource.LoadParams<Key> = PagingSource.LoadParams.Refresh(initialKey, config.pageSize)
        while (true) {
            when (val result = source.load(params)) {
                is PagingSource.LoadResult.Error -> throw result.throwable
                is PagingSource.LoadResult.Page -> {
                    items.addAll(result.data)
                    val next = result.nextKey
                    if (result.data.isEmpty() || next == null) return items
                    params = PagingSource.LoadParams.Append(next, config.pageSize)
                }
            }
        }
    }
}

/**
 * The flow comes back unchanged, unlike AndroidX Paging, which caches the loaded pages in the
 * scope.
 */
fun <T : Any> Flow<PagingData<T>>.cachedIn(scope: CoroutineScope): Flow<PagingData<T>> = this

sealed class LoadState(val endOfPaginationReached: Boolean) {
    class NotLoading(endOfPaginationReached: Boolean) : LoadState(endOfPaginationReached)
    object Loading : LoadState(false)
    class Error(val error: Throwable) : LoadState(false)
}

class CombinedLoadStates(val refresh: LoadState, val prepend: LoadState, val append: LoadState)

class ItemSnapshotList<T>(val items: List<T>)

abstract class PagingDataAdapter<T : Any, VH : RecyclerView.ViewHolder>(
    private val diffCallback: DiffUtil.ItemCallback<T>
) : RecyclerView.Adapter<VH>() {
    private var items: List<T> = emptyList()
    private val loadStateListeners = ArrayList<(CombinedLoadStates) -> Unit>()

    override fun getItemCount(): Int = items.size

    protected fun getItem(position: Int): T? = items.getOrNull(position)

    fun snapshot(): ItemSnapshotList<T> = ItemSnapshotList(items)

    fun addLoadStateListener(listener: (CombinedLoadStates) -> Unit) {
        loadStateListeners.add(listener)
    }

    suspend fun submitData(pagingData: PagingData<T>) {
        dispatch(LoadState.Loading)
        val state = try {
            items = pagingData.loadAll()
            // All rows are redrawn and the diff callback is ignored, unlike AndroidX Paging, which
            // diffs with it.
            notifyDataSetChanged()
            LoadState.NotLoading(true)
        } catch (e: Exception) {
            LoadState.Error(e)
        }
        dispatch(state)
    }

    private fun dispatch(refresh: LoadState) {
        // Prepend and append always say the end was reached, unlike AndroidX Paging, which reports
        // their real states.
        val states = CombinedLoadStates(refresh, LoadState.NotLoading(true), LoadState.NotLoading(true))
        loadStateListeners.toList().forEach { it(states) }
    }
}
