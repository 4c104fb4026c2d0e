/*
 * Closes a possibly null Closeable; a close failure is added as suppressed to an existing cause.
 */
package app.io

import java.io.Closeable

fun Closeable?.closeFinally(cause: Throwable?) =
    when {
        this == null -> {}
        cause == null -> close()
        else ->
            try {
                close()
            } catch (closeException: Throwable) {
                cause.addSuppressed(closeException)
            }
    }
