/*
 * Keeps each Section's items, sidebar groups and meta on disk in three separate file stores, each
 * under its own directory in the app cache dir and each keyed by the section's remoteId. Each
 * store is created on first use through its factory object. The save methods serialize the
 * section's current data into the matching store. The read methods deserialize it back, using a
 * Gson TypeToken for lists. Clearing one section removes its key from all three stores, and
 * clearing everything empties all three.
 */
package flipboard.io

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.ConfigManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import com.google.gson.reflect.TypeToken
import app.common.ViewUtils
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import java.io.File

/**
 * Used for caching the items for a flipboard.service.Section to disk.
 */
object ItemCache {
    private val itemCache by lazy(ItemCacheFactory)
    private val sidebarCache by lazy(SidebarCacheFactory)
    private val metaCache by lazy(MetaCacheFactory)

    /**
     * Builds the store on first access of itemCache; mkdir's result is ignored, so an existing
     * directory is simply reused.
     */
    private object ItemCacheFactory : Function0<FileCacheStore> {
        override fun invoke(): FileCacheStore {
            return File(FlipboardManager.instance.appContext.cacheDir, "item-cache").apply {
                this.mkdir()
            }.let { dir ->
                FileCacheStore(dir)
            }
        }
    }

    private object SidebarCacheFactory : Function0<FileCacheStore> {
        override fun invoke(): FileCacheStore {
            return File(FlipboardManager.instance.appContext.cacheDir, "sidebar-cache").apply {
                this.mkdir()
            }.let { dir ->
                FileCacheStore(dir)
            }
        }
    }

    private object MetaCacheFactory : Function0<FileCacheStore> {
        override fun invoke(): FileCacheStore {
            return File(FlipboardManager.instance.appContext.cacheDir, "meta-cache").apply {
                this.mkdir()
            }.let { dir ->
                FileCacheStore(dir)
            }
        }
    }

    /**
     * Clears all the cache for a section.
     */
    @JvmStatic
    fun clearSection(section: Section?) {
        // A null section only records the trace event and removes nothing.
        traceEvent("ItemCache:clear")
        if (section != null) {
            itemCache.remove(section.remoteId)
            sidebarCache.remove(section.remoteId)
            metaCache.remove(section.remoteId)
        }
    }

    /**
     * Clears all the cache for all sections.
     */
    @JvmStatic
    fun clearAll() {
        itemCache.clear()
        sidebarCache.clear()
        metaCache.clear()
    }

    @JvmStatic
    fun readItemsFromDisk(section: Section?): List<FeedItem> {
        // A null section yields a new empty ArrayList instead of a disk read.
        return section?.let { readItemsFromDiskById(it.remoteId) }
            ?: ArrayList()
    }

    /**
     * Loads all the FeedItems for a Section from disk.
     */
    @JvmStatic
    fun readItemsFromDiskById(remoteId: String?): List<FeedItem> {
        traceEvent("ItemCache:readItemsFromDisk")
        // The anonymous TypeToken keeps the ArrayList<FeedItem> generic type so Gson can rebuild
        // FeedItem elements; a null remoteId and a read that yields null both end as an empty
        // list.
        val type = object  : TypeToken<ArrayList<FeedItem>>() {}.type
        val list1 = remoteId?.let{ itemCache.read<List<FeedItem>>(it, type) }
        return list1 ?: emptyList()
    }

    @JvmStatic
    fun readItemsAsync(section: Section): Observable<List<FeedItem>> {
        // subscribeOnIo runs the disk read on the IO scheduler; no observeOnMainThread step
        // follows, unlike readSidebarAsync, so subscribers receive the list off the main thread.
        return Observable.just(section)
            .subscribeOnIo()
            .map { readItemsFromDisk(it) }
    }

    @JvmStatic
    fun readSidebarAsync(section : Section): Observable<List<SidebarGroup>> {
        return Observable.just(section.remoteId)
            .map { remoteId ->
                val type = object  : TypeToken<ArrayList<SidebarGroup>>() {}.type
                sidebarCache.read<List<SidebarGroup>>(remoteId, type) ?: emptyList()
            }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    @JvmStatic
    fun saveItemsToDisk(section: Section?, allData: Boolean) {
        traceEvent("ItemCache:saveItemsToDisk")
        section?.let {
            val storableItems = it.items
            // An empty item list writes nothing, so any list cached earlier for this section stays
            // on disk.
            if (storableItems.isNotEmpty()) {
                val maxItemCount = ConfigManager.getConfig().maxSavedItemCount
                var items = storableItems
                if (allData) {
                    // Groups count with the number of their child items
                    var itemCount = 0
                    // takeWhile stops at the first item that pushes the count over the limit, so
                    // later items are dropped even if small: with maxSavedItemCount 5 and items
                    // [single, group of 3, single, single] the counts run 1, 4, 5, 6, and the
                    // first three are kept; a group whose items is null counts as 1.
                    items = storableItems.takeWhile { item ->
                        itemCount += if (item.isGroup) item.items?.size ?: 1 else 1
                        itemCount <= maxItemCount
                    }
                }
                itemCache.put(it.remoteId, items)
            }
        }
    }

    @JvmStatic
    fun saveMetaToDisk(section: Section?) {
        traceEvent("ItemCache:saveMetaToDisk")
        section?.let {
            metaCache.put(it.remoteId, it.meta)
        }
    }

    @JvmStatic
    fun saveSidebarToDisk(section: Section?) {
        traceEvent("ItemCache:saveSidebarToDisk")
        section?.let {
            sidebarCache.put(it.remoteId, it.sidebarGroups)
        }
    }

    /** Records a trace event; failures are ignored. */
    private fun traceEvent(msg: String) {
        try {
            ViewUtils.trace(msg)
        } catch (e: Exception) {
        }
    }

    /**
     * Uses get with a plain class, not read with a TypeToken, because Meta is not a generic list;
     * the result is nullable.
     */
    fun readMeta(section: Section): Section.Meta? {
        return metaCache.get(section.remoteId, Section.Meta::class.java)
    }
}
