/*
 * Error callback that ignores all input; it is errorLogger's default before activation.
 */
package app.ads

internal object NoOpErrorLogger : (Throwable, String?) -> Unit {
    override fun invoke(
        t: Throwable,
        text: String?
    ) = Unit
}
