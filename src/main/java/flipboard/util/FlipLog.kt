/*
 * Provides named, switchable loggers that write to Android's log in chunks of at most 2048
 * characters, kept in a registry whose enabled set persists in a "logs" preferences file.
 * initialize must run first, because the registry is filled lazily from that file's keys and
 * switching a logger writes its key back. Instance methods format and print only while their
 * logger is enabled, but the companion's log and printMessage always print. Loading the companion
 * also installs a process-wide uncaught-exception handler.
 */
package flipboard.util

import actions.UserEngagement
import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.util.Log
import androidx.collection.ArrayMap
import app.common.StringUtils
import app.common.subscribeOnIo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import app.usage.FlipboardUsageManager
import flipboard.service.FlipboardManager
import java.io.IOException

/**
 * The constructor argument sets the backing field directly, so creating a logger neither writes
 * the preferences nor prints the switch message.
 */
class FlipLog(@get:JvmName("nameValue") val name: String, loggingEnabled: Boolean) {
    @get:JvmName("loggingEnabledValue")
    var loggingEnabled: Boolean = loggingEnabled
        set(value) {
            // Only a real change is persisted and announced, and the announcement goes straight to
            // printMessage, so it appears even when switching off.
            if (field != value) {
                field = value
                val editor = logPrefs.edit()
                if (field) {
                    editor.putBoolean(name, true)
                } else {
                    // Removing the key rather than storing false keeps disabled loggers out of the
                    // key set that loggerCache is built from.
                    editor.remove(name)
                }
                editor.apply()
                val message = StringUtils.format("%s: logging %s", name, if (field) "on" else "off")
                printMessage(LogLevel.DEBUG, message)
            }
        }

    // Callers reach the name and the switch in these forms too.
    fun getName(): String = name
    fun getLoggingEnabled(): Boolean = loggingEnabled
    @get:JvmName("isEnabledValue")
    val isEnabled: Boolean get() = loggingEnabled
    fun isEnabled(): Boolean = loggingEnabled
    val isLoggingEnabled: Boolean get() = loggingEnabled

    // Short forms; the lambda forms build their message only when logging is enabled.
    fun d(message: String, vararg args: Any?) = debug(message, *args)
    /**
     * Passing the text as the argument of "%s" keeps any percent signs in it from being read as
     * format directives.
     */
    fun dJava(message: String) = debug("%s", message)
    fun i(message: String, vararg args: Any?) = info(message, *args)
    fun e(message: String, vararg args: Any?) = error(message, *args)
    fun warning(message: String, vararg args: Any?) = warn(message, *args)
    fun logException(t: Throwable) = errorException(t)
    /**
     * The lambda runs only when enabled, so costly messages are never built otherwise.
     */
    fun d(message: () -> String) { if (loggingEnabled) debug("%s", message()) }
    fun v(message: () -> String) = d(message)
    fun debug(message: () -> String) = d(message)
    /**
     * The optional throwable is logged as a second warning after the message, and only when
     * enabled.
     */
    fun w(t: Throwable? = null, message: () -> String) {
        if (loggingEnabled) {
            warn("%s", message())
            t?.let { warnException(it) }
        }
    }

    enum class LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    /**
     * Logs a formatted message at debug level if logging is enabled for this logger.
     * Messages of loggers other than "main" are prefixed with the logger's name.
     *
     * @param message The format string.
     * @param args The format arguments.
     */
    fun debug(message: String, vararg args: Any?) {
        logMessage(LogLevel.DEBUG, message, *args)
    }

    fun debugException(t: Throwable) {
        debug("%-E", t)
    }

    fun error(message: String, vararg args: Any?) {
        logMessage(LogLevel.ERROR, message, *args)
    }

    fun errorException(t: Throwable) {
        error("%-E", t)
    }

    fun info(message: String, vararg args: Any?) {
        logMessage(LogLevel.INFO, message, *args)
    }

    fun warn(message: String, vararg args: Any?) {
        logMessage(LogLevel.WARN, message, *args)
    }

    fun warnException(t: Throwable) {
        warn("%-e", t)
    }

    /**
     * Synchronized on this instance, so calls on one logger print their chunks without
     * interleaving; a disabled logger skips formatting altogether.
     */
    @Synchronized
    private fun logMessage(level: LogLevel, inMessage: String, vararg inArgs: Any?) {
        if (loggingEnabled) {
            val logMessage = StringUtils.format(inMessage, *inArgs)
            val display = if (name == "main") {
                logMessage
            } else {
                StringUtils.format("%s: %s", name, logMessage)
            }
            printMessage(level, display)
        }
    }

    companion object {
        /**
         * Set by initialize; reading it earlier, including through loggerCache or the
         * loggingEnabled setter, throws because it is lateinit.
         */
        lateinit var logPrefs: SharedPreferences

        /**
         * Loggers by name, initially those that are enabled in the log preferences.
         */
        private val loggerCache: ArrayMap<String, FlipLog> by lazy {
            // Every logger built here starts enabled, since the setter keeps only enabled names as
            // keys.
            ArrayMap<String, FlipLog>().apply {
                for (name in logPrefs.all.keys) {
                    val logger = FlipLog(name, true)
                    put(logger.name, logger)
                }
            }
        }

        @JvmField
        val defaultTag = "flip" + ""
        @JvmField
        val mainLogger = FlipLog("main", true)

        // The main logger, the tag and the registry (this object) as callers name them.
        @JvmField
        val main = mainLogger
        fun main() = mainLogger
        val MAIN get() = mainLogger
        @get:JvmName("getErrorLogField") val ErrorLog get() = mainLogger
        val errorLog get() = mainLogger
        val defaultLog get() = mainLogger
        fun defaultLog() = mainLogger
        val defaultLogger get() = mainLogger
        fun getDefault() = mainLogger
        val CREATE_LOGGER get() = mainLogger
        @JvmField
        val tag = defaultTag
        fun getTag() = defaultTag
        fun getDefaultTag() = defaultTag
        fun defaultTag() = defaultTag
        fun logTag() = defaultTag
        val registry get() = this
        @get:JvmName("loggerNamesValue")
        val loggerNames get() = getLoggerNames()
        fun create(name: String) = getOrCreate(name)
        fun createWithDefaults(name: String) = getOrCreate(name)
        fun with(name: String) = getOrCreate(name)
        fun d(message: () -> String) = mainLogger.d(message)

        /** The app's recent breadcrumbs, one a line, for an issue report. */
        fun breadcrumbs(): String? = FlipboardManager.requireInstance().crashInfo.breadcrumbs.joinToString("\n")
        /**
         * Starts disabled and stays outside loggerCache, so getLoggerNames does not list it.
         */
        private val internalLogger = FlipLog("internal", false)
        /**
         * Initializing this property captures the previous default handler and installs
         * handleUncaught in its place, once, when the companion is first loaded.
         */
        private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler().also {
            Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
                handleUncaught(thread, ex)
            }
        }

        val internal: FlipLog get() = internalLogger

        /**
         * Each report has its own catch, so a failure in one neither skips the other nor keeps the
         * crash from reaching the previous handler.
         */
        private fun handleUncaught(t: Thread, e: Throwable) {
            try {
                FlipboardUsageManager.reportCrash(t, e)
            } catch (e: Throwable) {
            }
            try {
                UserEngagement.recordCrash()
            } catch (e: Throwable) {
            }
            defaultHandler?.uncaughtException(t, e)
        }

        @JvmStatic
        fun log(level: LogLevel, message: String, vararg args: Any?) {
            // Formats and prints at every level regardless of any logger's switch, under the fixed
            // tag "flipapi".
            val logMessage = StringUtils.format(message, *args)
            // Logged in chunks of at most 2048 characters
            val k = 2 shl 10
            var offset = 0
            val msgLen = logMessage.length
            while (offset < msgLen) {
                val chunkSize = minOf(msgLen - offset, k)
                val chunk = logMessage.substring(offset, offset + chunkSize)
                when (level) {
                    LogLevel.DEBUG -> Log.d("flipapi", chunk)
                    LogLevel.INFO -> Log.i("flipapi", chunk)
                    LogLevel.WARN -> Log.w("flipapi", chunk)
                    LogLevel.ERROR -> Log.e("flipapi", chunk)
                }
                offset += k
            }
        }

        @JvmStatic
        @Synchronized
        fun getLogger(name: String): FlipLog {
            return getOrCreate(name)
        }

        @Synchronized
        fun getOrCreate(name: String, loggingEnabled: Boolean = false): FlipLog {
            // A cached logger is returned unchanged, so loggingEnabled only matters for a new
            // name; getLogger, create and with all leave it false.
            val logger = loggerCache[name]
            if (logger != null) {
                return logger
            } else {
                // create our new logger
                val newLogger = FlipLog(name, loggingEnabled)
                loggerCache[name] = newLogger
                return newLogger
            }
        }

        @Synchronized
        fun getLoggerNames(): Collection<String> {
            // Returns a sorted copy, so callers cannot change the registry through it.
            return loggerCache.keys.toMutableList().apply {
                sort()
            }
        }

        /**
         * Logcat text for the past 500 log lines of this process. May return null.
         */
        fun getLogcat(): String? {
            return try {
                // -d dumps and exits rather than streaming, -t 500 keeps the last 500 lines and
                // --pid this process only, so readText reaches end of stream.
                val logcatProcess = Runtime.getRuntime().exec("logcat -d -v threadtime -t 500 --pid=${Process.myPid()}")
                try {
                    logcatProcess.inputStream.reader(Charsets.UTF_8).use { it.readText() }
                } finally {
                    // The child process is destroyed even if reading fails; only IOException
                    // becomes null, and other exceptions propagate.
                    logcatProcess.destroy()
                }
            } catch (e: IOException) {
                null
            }
        }

        @JvmStatic
        @Synchronized
        fun initialize(context: Context) {
            // Mode 0 is Context.MODE_PRIVATE.
            logPrefs = context.getSharedPreferences("logs", 0)
        }

        /**
         * Force-load the log entries.
         */
        fun subscribeLoad(): Disposable {
            // The empty Observable completes at once, and reading loggerCache.size then triggers
            // the lazy load on the scheduler subscribeOnIo picks.
            return Observable.empty<Any>().subscribeOnIo().doOnComplete {
                loggerCache.size
            }.subscribe()
        }

        /**
         * Generate a masked string. You can safely pass null.
         */
        @JvmStatic
        fun maskSecret(visibleLength: Int, data: String?): String {
            if (data == null) {
                return "n/a"
            } else {
                // With visibleLength 4, "abcdefgh" gives "****efgh", "abcd" gives "*abcd" and "ab"
                // gives "*ab", so the mask's width never matches the hidden length.
                val maskByteCount = data.length - visibleLength
                return buildString {
                    if (maskByteCount > 0) {
                        append("****")
                    } else {
                        append("*")
                    }
                    if (data.length > visibleLength) {
                        append(data.substring(maskByteCount))
                    } else {
                        append(data)
                    }
                }
            }
        }

        fun printMessage(level: LogLevel, message: String) {
            var offset = 0
            val msgLen = message.length
            while (offset < msgLen) {
                // end is offset plus at most 2048, so the last chunk stops exactly at the
                // message's end.
                val end = minOf(msgLen - offset, 2048) + offset
                val chunk = message.substring(offset, end)
                when (level) {
                    LogLevel.DEBUG -> Log.d(defaultTag, chunk)
                    LogLevel.INFO -> Log.i(defaultTag, chunk)
                    LogLevel.WARN -> Log.w(defaultTag, chunk)
                    LogLevel.ERROR -> Log.e(defaultTag, chunk)
                }
                offset = end
            }
        }
    }
}
