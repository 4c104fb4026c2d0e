/*
 * Loads the app config from the cached "config.json", merges device-specific "idioms" values into
 * the top level, and parses the result into a ConfigSetting. The parsed config is cached in memory
 * and also in a "_processed" file beside the source, which is reused while a stored timestamp
 * still matches. getConfig holds configLock, returns the cached config when it has one, and
 * otherwise watches the file for changes and loads it. Each successful load goes through
 * setCurrentConfig, which publishes it on configUpdates.
 */
package flipboard.service

import actions.CrashLogger
import app.common.getMapValue
import app.common.subscribeOnIo
import flipboard.json.JsonUtils
import flipboard.model.ConfigSetting
import java.io.File
import io.reactivex.rxjava3.core.Observable
import com.google.gson.reflect.TypeToken
import app.rx.EventBus
import observers.ObserverAdapter

object ConfigManager {
    /**
     * Both getConfigUpdates and getSettingsBus return this same bus.
     */
    private val configUpdates = EventBus<ConfigSetting>()
    /**
     * Once set, getConfig returns this without touching the file.
     */
    private var currentConfig: ConfigSetting? = null
    private val configLock: Any = Any()
    /** The config file already watched; a new manager's file (a new app start) is watched anew. */
    private var watchedConfigFile: WatchedFile? = null

    @JvmStatic
    fun getConfigUpdates() = configUpdates

    @JvmStatic
    fun getSettingsBus() = configUpdates

    @JvmStatic
    fun getSettings(): ConfigSetting = getConfig()

    @get:JvmName("configValue")
    val config: ConfigSetting
        get() = getConfig()

    @JvmStatic
    fun getConfig(): ConfigSetting {
        // Because the whole load runs under the lock, a caller arriving during a first load waits
        // for it and then reads the stored config.
        synchronized(configLock) {
            val current = currentConfig
            if (current != null) {
                return current
            }

            val localFile = FlipboardManager.requireInstance().getRemoteCache("config.json")
            // The subscription is set up only once, even if the config fails to load and later
            // calls retry the load because currentConfig stays null.
            if (watchedConfigFile !== localFile) {
                watchedConfigFile = localFile
                localFile.changes.doOnNext {
                    val parsed = loadConfig(it)
                    if (parsed != null) {
                        setCurrentConfig(parsed)
                    }
                }.subscribe()
            }

            val config = loadConfig(localFile)
            if (config != null) {
                setCurrentConfig(config)
            }

            // Each failed call gets a new, empty ConfigSetting. Nothing is posted to
            // configUpdates.
            if (config == null) {
                val defaultConfig = ConfigSetting()
                CrashLogger.logException(IllegalStateException("Didn't have a valid config.json at launch"))
                return defaultConfig
            }

            return config
        }
    }

    private fun setCurrentConfig(config: ConfigSetting?) {
        currentConfig = config
        // Only non-null configs reach subscribers.
        config?.let(configUpdates::add)
    }

    private fun loadConfig(file: WatchedFile): ConfigSetting? {
        // The processed copy sits next to the source, for example ".../config.json" becomes
        // ".../config.json_processed".
        val path = "${file.file.absolutePath}_processed"
        val processedFile = File(path)
        var configSetting: ConfigSetting?
        val fm = FlipboardManager.requireInstance()
        // Reuse the processed file if the source hasn't changed since it was written.
        if (file.stamp.second == fm.prefs.getString("pref_key_config_json_last_modified_timestamp", null) && processedFile.exists()) {
            // If this read gives null, the code falls through to a full reparse of the source
            // bytes.
            configSetting = JsonUtils.readFromFile<ConfigSetting>(processedFile, ConfigSetting::class.java)
            if (configSetting != null) {
                return configSetting
            }
        }

        val jsonBytes = file.bytes
        val type = object : TypeToken<Map<String, Any?>>() {}.type
        val jsonMap = try {
            JsonUtils.fromBytesType(jsonBytes, type) as MutableMap<String, Any?>? ?: return null
        } catch (ignored: Exception) {
            // A parse failure ends in null, and getConfig then falls back to a default.
            return null
        }
        val deviceInfo = fm.getDeviceType()

        // Merge the device-specific values into the top level.
        if (jsonMap.containsKey("idioms")) {
            // For example, {"a":1,"idioms":{"phone":{"a":2}}} with a device type of "phone"
            // becomes {"a":2}. When the device key is missing, "idioms" stays in the map unmerged.
            val idioms = getMapValue(jsonMap, "idioms")
            if (idioms.containsKey(deviceInfo)) {
                val idiomValues = getMapValue(idioms, deviceInfo)
                jsonMap.putAll(idiomValues)
                jsonMap.remove("idioms")
            }
        }

        // Round-tripping through JSON turns the untyped map into a ConfigSetting.
        configSetting = JsonUtils.fromJson(JsonUtils.toJson(jsonMap), ConfigSetting::class.java)

        if (configSetting != null) {
            // The config is returned without waiting for this write. The timestamp is saved after
            // writeToFile, so it describes a file that has already been written.
            Observable.just(processedFile).subscribeOnIo().doOnNext {
                JsonUtils.writeToFile(configSetting, processedFile)
                fm.prefs.edit()
                        .putString("pref_key_config_json_last_modified_timestamp", file.stamp.second)
                        .apply()
            }.doOnError {
                it.printStackTrace()
            }.subscribe(ObserverAdapter())
        }

        return configSetting
    }
}
