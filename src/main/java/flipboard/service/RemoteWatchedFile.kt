package flipboard.service

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

typealias WatchedFile = RemoteWatchedFile
typealias CachedFile = RemoteWatchedFile
typealias ServicesDocument = RemoteWatchedFile

/**
 * A file the server publishes under v1/static (config.json, services.json, ...), kept on disk and
 * fetched again when it has changed on the server. Observers hear each version that is loaded.
 */
class RemoteWatchedFile(val name: String) {

    interface Observer {
        fun notifyLoaded(name: String, data: ByteArray, updated: Boolean)

        fun notifyFailure(msg: String)
    }

    private val observers = CopyOnWriteArrayList<Observer>()
    private val updates = PublishSubject.create<RemoteWatchedFile>().toSerialized()
    private val lock = Object()
    private var fetching = false
    private var loaded = false
    private var lastFetch = 0L

    /** The local copy. */
    val file: File
        get() = File(FlipboardManager.requireInstance().sharedDirectory, name)

    private val stampFile: File
        get() = File(file.path + ".stamp")

    /** When the local copy was written, and the server's Last-Modified date of it. */
    val stamp: Pair<Long, String?>
        get() = Pair(file.lastModified(), if (stampFile.exists()) stampFile.readText() else null)

    val bytes: ByteArray
        get() = readBytes() ?: ByteArray(0)

    fun readBytes(): ByteArray? = if (file.exists()) file.readBytes() else null

    /** Each version of the file loaded from the server. */
    val changes: Observable<RemoteWatchedFile>
        get() = updates

    fun observeUpdates(): Observable<RemoteWatchedFile> = updates

    fun addObserver(observer: Observer) {
        observers.add(observer)
    }

    /** Fetches the file unless it was fetched in the last minute. */
    fun update() {
        fetch(System.currentTimeMillis() - lastFetch < MIN_FETCH_INTERVAL_MS)
    }

    fun forceUpdate() {
        fetch(false)
    }

    /** Drops the local copy, so that the next update fetches the whole file. */
    fun reset() {
        file.delete()
        stampFile.delete()
        loaded = false
        lastFetch = 0
    }

    /** Waits up to timeoutMs for a fetch in progress to end. */
    @Throws(InterruptedException::class)
    fun waitForLoad(timeoutMs: Long) {
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (fetching) {
                val left = end - System.currentTimeMillis()
                if (left <= 0) return
                lock.wait(left)
            }
        }
    }

    private fun fetch(skip: Boolean) {
        val local = readBytes()
        if (local != null && !loaded) {
            loaded = true
            observers.forEach { it.notifyLoaded(name, local, false) }
        }
        synchronized(lock) {
            if (skip || fetching) return
            fetching = true
        }
        Schedulers.io().scheduleDirect { download() }
    }

    private fun download() {
        try {
            val locale = Locale.getDefault()
            val response = FlipboardManager.requireInstance().flapClient.client
                .getStaticFileCall(name, null, stamp.second, locale.language, locale.toString())
                .execute()
            lastFetch = System.currentTimeMillis()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                val data = body.bytes()
                file.parentFile?.mkdirs()
                val tmp = File(file.path + ".tmp")
                tmp.writeBytes(data)
                if (!tmp.renameTo(file)) {
                    tmp.delete()
                    throw IOException("could not replace $name")
                }
                response.headers()["Last-Modified"]?.let { stampFile.writeText(it) }
                loaded = true
                observers.forEach { it.notifyLoaded(name, data, true) }
                updates.onNext(this)
            } else if (response.code() != 304) {
                observers.forEach { it.notifyFailure("HTTP ${response.code()} for $name") }
            }
        } catch (e: Exception) {
            observers.forEach { it.notifyFailure(e.toString()) }
        } finally {
            synchronized(lock) {
                fetching = false
                lock.notifyAll()
            }
        }
    }

    private companion object {
        const val MIN_FETCH_INTERVAL_MS = 60_000L
    }
}
