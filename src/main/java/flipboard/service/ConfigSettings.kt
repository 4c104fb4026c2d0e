package flipboard.service

import flipboard.model.ConfigSetting

/**
 * Shorthand for the current config; it is read fresh on every access.
 */
val configSetting: ConfigSetting
    get() = ConfigManager.config
