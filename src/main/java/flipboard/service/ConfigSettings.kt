/*
 * Offers three top-level accessors that all return ConfigManager.getConfig(). Java sees the
 * property as configSettingValue.
 */
package flipboard.service

import flipboard.model.ConfigSetting

@get:JvmName("configSettingValue")
val configSetting: ConfigSetting
    get() = ConfigManager.getConfig()

fun getConfigSetting(): ConfigSetting = ConfigManager.getConfig()

fun getConfig(): ConfigSetting = ConfigManager.getConfig()
