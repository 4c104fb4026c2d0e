package flipboard.service

import app.common.subscribeOnIo
import io.reactivex.rxjava3.core.Observable

/**
 * Work started while the FlipboardManager is being made: the preference files are opened on the
 * io thread, so the first reads on the main thread don't wait for the disk.
 */
class StartupTask {
    fun execute() {
        Observable.empty<Any>().subscribeOnIo().doOnComplete {
            GlobalPrefs.getGlobalSharedPrefs().all
            GlobalPrefs.getGlobalUserSharedPrefs().all
        }.subscribe()
    }
}
