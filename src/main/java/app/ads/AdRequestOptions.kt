package app.ads

/**
 * Defaults: autoplaying, muted, closeable and not skippable.
 */
class AdRequestOptions(
    val autoPlay: Boolean = true,
    val muted: Boolean = true,
    val closeable: Boolean = true,
    val skippable: Boolean = false
)
