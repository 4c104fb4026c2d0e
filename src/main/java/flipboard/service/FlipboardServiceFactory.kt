/*
 * A no-argument function that returns a new FlipboardService on each call.
 */
package flipboard.service

object FlipboardServiceFactory : () -> FlipboardService {
    override fun invoke(): FlipboardService {
        return FlipboardService()
    }
}
