/*
 * Loads the content guide static file, keeps its editions and current edition as shared state, and
 * publishes each usable guide on an event bus. fetchGuide maps the loaded body through parseGuide,
 * then onGuideLoaded sets editions and currentEdition before emitting, so subscribers to
 * guideSubject find that state already updated. Load errors are logged and still passed on to the
 * subscriber. Language and locale choices live in global shared preferences, where the sentinel
 * "use_system_default" clears the stored key.
 */
package flipboard.service

import android.util.Log
import flipboard.json.JsonUtils
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import analytics.LocaleManager
import app.rx.EventBus
import rx.Result
import java.util.Locale

object ContentGuideManager {
    @JvmStatic
    val guideSubject = EventBus<ContentGuideResult>()
    var editions: List<ConfigEdition> = listOf()
    @JvmStatic
    var currentEdition: ConfigEdition? = null

    // Callers also reach the two properties above in these forms.
    @JvmName("editionsOf")
    fun getEditions() = editions
    @JvmName("currentEditionOf")
    fun getCurrentEdition() = currentEdition
    @JvmName("setCurrentEditionOf")
    fun setCurrentEdition(edition: ConfigEdition?) { currentEdition = edition }

    @JvmStatic
    fun fetchGuide(): Observable<Result<ConfigContentGuide?>> {
        return StaticFileFetcher.get(StaticFile.CONTENT_GUIDE).load()
                .map { parseGuide(it) }
                .doOnNext { onGuideLoaded(it) }
                .doOnError { onGuideError(it) }
    }

    /**
     * A body that is not a ByteArrayBody, null bytes, a failed parse, or a guide lacking sections
     * or editions all give a Result with a null value instead of an error.
     */
    private fun parseGuide(flaggedRequestBody: FlaggedRequestBody): Result<ConfigContentGuide?> {
        var value: ConfigContentGuide? = null
        if (flaggedRequestBody is ByteArrayBody) {
            flaggedRequestBody.bytes?.let { guide ->
                // a guide without sections or editions is not usable
                value = JsonUtils.fromBytes(guide, ConfigContentGuide::class.java)?.takeIf {
                    !it.sections.isNullOrEmpty() && !it.editions.isNullOrEmpty()
                }
            }
        }

        return Result(value)
    }

    private fun onGuideLoaded(result: Result<ConfigContentGuide?>) {
        // A null value leaves editions and currentEdition as they were and emits nothing.
        result.value?.let { ccg ->
            editions = ccg.editions
            // If no edition is flagged, currentEdition becomes null; if several are, the first one
            // wins.
            currentEdition = ccg.editions.firstOrNull { it.currentEdition }

            guideSubject.onNext(ContentGuideResult(ccg))
        }
    }

    private fun onGuideError(error: Throwable?) {
        val log = StaticFileFetcher.log
        if (log.isLoggingEnabled) {
            val tag = if (log === FlipLog.mainLogger) FlipLog.getDefaultTag() else FlipLog.getDefaultTag() + ": " + log.name
            if (error == null) {
                Log.d(tag, "[${StaticFile.CONTENT_GUIDE.filename}] Error parsing file")
            } else {
                Log.d(tag, "[${StaticFile.CONTENT_GUIDE.filename}] Error parsing file", error)
            }
        }
    }

    @JvmStatic
    fun getLanguage(): String {
        // A stored choice wins; without one, the device default locale's language is used.
        return GlobalPrefs.getGlobalSharedPrefs().getString("content_guide_language", null)
                ?: Locale.getDefault().language
    }

    @JvmStatic
    fun setLanguage(value: String?) {
        val editor = GlobalPrefs.getGlobalSharedPrefs().edit()
        // Removing the key makes getLanguage fall back to the system language again.
        if (value == "use_system_default") {
            editor.remove("content_guide_language")
        } else {
            editor.putString("content_guide_language", value)
        }
        editor.apply()
    }

    @JvmStatic
    fun getLocale(): String {
        // Without a stored choice, the locale comes from LocaleManager.
        return GlobalPrefs.getGlobalSharedPrefs().getString("content_guide_locale", null)
                ?: LocaleManager.getCurrentLocale()
    }

    @JvmStatic
    fun setLocale(value: String?) {
        val editor = GlobalPrefs.getGlobalSharedPrefs().edit()
        if (value == "use_system_default") {
            editor.remove("content_guide_locale")
        } else {
            editor.putString("content_guide_locale", value)
        }
        editor.apply()
    }
}
