package flipboard.app

/**
 * The build's own settings, as the build tool would generate them.
 */
object BuildConfig {
    const val BUILD_TYPE = "release"
}
