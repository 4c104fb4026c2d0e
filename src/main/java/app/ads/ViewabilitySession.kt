/*
 * Base for trackers: subclasses supply the AdSession, AdEvents is created on it lazily, and start,
 * finish and impression calls log any exception and return null instead of throwing.
 */
package app.ads

import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession

sealed class ViewabilitySession {
    /**
     * Shared with MediaAdSession.loadMedia so the loaded event is sent only once per session.
     */
    protected var loaded: Boolean = false
    /**
     * Lazy, so it is created after the subclass has set session.
     */
    protected val adEvents: AdEvents by lazy { AdEvents.createAdEvents(session) }

    abstract val session: AdSession

    fun startSession(): Unit? {
        return try {
            session.start()
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }
    }

    open fun finishSession(): Unit? {
        return try {
            session.finish()
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }
    }

    fun recordImpression(): Unit? {
        return try {
            // The loaded event has to precede the first impression
            if (!loaded) {
                adEvents.loaded()
                loaded = true
            }
            adEvents.impressionOccurred()
        } catch (t: Exception) {
            ErrorHandlerSetup.errorLogger(t, null)
            null
        }
    }

}
