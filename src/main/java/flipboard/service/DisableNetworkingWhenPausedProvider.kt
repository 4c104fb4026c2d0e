/*
 * Supplies the config's disableNetworkingWhenPaused flag as a no-argument function.
 */
package flipboard.service

object DisableNetworkingWhenPausedProvider : () -> Boolean {

    override fun invoke(): Boolean {
        return ConfigManager.config.disableNetworkingWhenPaused
    }
}
