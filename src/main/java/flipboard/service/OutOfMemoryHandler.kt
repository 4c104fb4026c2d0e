/*
 * On an OutOfMemoryError, clears the image loader's memory cache and reports the error to the
 * crash logger; invoking the object does the same.
 */
package flipboard.service

import actions.CrashLogger
import flipboard.util.ImageLoader

object OutOfMemoryHandler : (OutOfMemoryError) -> Unit {

    fun handle(oome: OutOfMemoryError) {

        ImageLoader.clearMemoryCache()

        CrashLogger.logException(oome, "Trying to avoid crash")
    }

    override fun invoke(p1: OutOfMemoryError) {
        handle(p1)
    }
}
