package flipboard.app.flipping

/**
 * Shared settings of page flipping: errorHandler hears the errors a flip runs into.
 */
object FlipUtil {
    @JvmStatic
    var errorHandler: (Throwable) -> Unit = {}
}
