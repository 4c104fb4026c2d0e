package config

/**
 * Flags fixed when the app is built.
 */
object BuildConfigFlags {
    /** Set only in builds made to trace requests on the server; this build sends no trace header. */
    const val isBoxerFlag = false
}
