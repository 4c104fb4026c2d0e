/*
 * Wraps the Open Measurement SDK so the app can measure ad viewability. activate must run before
 * any session is built, because it sets the lateinit partner, records whether the SDK is active,
 * and installs the error callback. The factories in ViewabilityTracker and MediaAdSession check
 * isActive first. createHtmlAdSession builds a session for a WebView. createNativeAdSession builds
 * one for a native view, using the OM JavaScript read from a raw resource and the ad's vendor
 * verification scripts. Every catch block in the package reports through errorLogger.
 * getDeviceVolume supplies the 0..1 volume that media start events need.
 */
package app.ads

import android.app.Application
import app.R
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import com.iab.omid.library.flipboard.Omid
import com.iab.omid.library.flipboard.ScriptInjector
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.CreativeType
import com.iab.omid.library.flipboard.adsession.ImpressionType
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.Partner
import com.iab.omid.library.flipboard.adsession.VerificationScriptResource
import flipboard.model.VendorVerification
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlin.math.min

object ErrorHandlerSetup {

    /**
     * Set only by activate; building a session before activate fails with
     * UninitializedPropertyAccessException.
     */
    private lateinit var partner: Partner
    /**
     * Copied from Omid.isActive() during activate; while it is false, both session factories
     * return null instead of constructing trackers.
     */
    private var active: Boolean = false
    /**
     * Stays NoOpErrorLogger until activate replaces it, so errors caught before activation are
     * dropped.
     */
    var errorLogger: (t: Throwable, tag: String?) -> Unit =
        NoOpErrorLogger
        private set

    /**
     * Set by activate; when true, createNativeAdSession adds the IAB validation script to ads that
     * carry no verification scripts.
     */
    private var debug = false
    /**
     * Reads the whole OM script resource and decodes it as UTF-8; on IOException it logs and
     * returns the still-empty script. Both createNativeAdSession and injectScript call it, so the
     * resource is read again on every session or injection.
     */
    private fun readOmidScript(context: Context): String {
        val res = context.resources

        var script = ""
        try {
            res.openRawResource(R.raw.omsdk_js4_5_2).use { input ->
                val size = input.available()
                val buffer = ByteArray(size)
                val read = input.read(buffer)
                script = String(buffer, 0, read, StandardCharsets.UTF_8)
            }
        } catch (e: IOException) {
            Log.d("Omid", "Yikes, omid resource not found")
        }
        return script
    }


    /**
     * Gives the music stream volume as a fraction of its maximum, for example 7 of 15 gives about
     * 0.467.
     */
    @JvmStatic
    fun getDeviceVolume(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentAudioVolume: Int =
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxAudioVolume: Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return calculateVolumeRatio(currentAudioVolume, maxAudioVolume)
    }

    /**
     * A zero or negative value on either side returns 0 rather than dividing by zero, and the min
     * caps the ratio at 1, so 20 of 15 gives 1.
     */
    private fun calculateVolumeRatio(currentVolume: Int, maxVolume: Int): Float {
        return if (maxVolume > 0 && currentVolume > 0) {
            min(1f, currentVolume.toFloat() / maxVolume.toFloat())
        } else 0f
    }

    @JvmStatic
    fun activate(
        application: Application,
        appVersion: String,
        debug: Boolean,
        logToServer: (t: Throwable, tag: String?) -> Unit
    ) {
        partner = Partner.createPartner("ExampleNews", appVersion)
        // OM is activated before its state is read, so an incompatible library version shows up as
        // active being false and is reported with a null tag.
        Omid.activate(application)

        active = Omid.isActive()
        errorLogger = logToServer
        if (!active) {
            logToServer(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
        }

        ErrorHandlerSetup.debug = debug
    }

    /**
     * Uses an HTML display creative, viewable impressions, a native impression owner and no
     * media-event owner. It registers the WebView as the measured view; the caller must still
     * start the session.
     */
    fun createHtmlAdSession(webView: WebView): AdSession {
        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.HTML_DISPLAY,
            ImpressionType.VIEWABLE, Owner.NATIVE, null, false
        )
        val adSession = AdSession.createAdSession(
            adSessionConfiguration,
            AdSessionContext.createHtmlAdSessionContext(partner, webView, null, "")
        )
        adSession.registerAdView(webView)
        return adSession
    }

    /**
     * With mediaSession true, the creative is VIDEO and native code owns media events; otherwise
     * it is NATIVE_DISPLAY with no media owner. URL(url) can throw MalformedURLException, which
     * the tracker factories catch.
     */
    @Throws(MalformedURLException::class)
    fun createNativeAdSession(
        nativeAdView: View?,
        context: Context,
        scripts: List<VendorVerification>,
        mediaSession: Boolean
    ): AdSession {

        val creativeType: CreativeType
        val impressionOwner: Owner?

        if (mediaSession) {
            creativeType = CreativeType.VIDEO
            impressionOwner = Owner.NATIVE
        } else {
            creativeType = CreativeType.NATIVE_DISPLAY
            impressionOwner = null
        }

        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            creativeType,
            ImpressionType.VIEWABLE, Owner.NATIVE, impressionOwner, false
        )

        val omidJsService =
            readOmidScript(context)

        val verificationScriptResources: MutableList<VerificationScriptResource> = ArrayList()

        // In debug builds, fall back to the IAB validation script when the ad has none
        val testScripts = scripts.toMutableList()
        if (testScripts.isEmpty() && debug) {
            testScripts.add(
                VendorVerification(
                    null,
                    "https://s3-us-west-2.amazonaws.com/omsdk-files/compliance-js/omid-validation-verification-script-v1.js",
                    "iabtechlab.com-omid",
                    "iabtechlab-ExampleNews"
                )
            )
        }

        for (verification in testScripts) {
            val url = verification.url
            // Entries with a null URL or one URLUtil rejects are skipped silently, so the session
            // may get no verification scripts.
            if (url == null || !URLUtil.isValidUrl(url)) continue

            // Scripts with parameters carry the vendor key and the parameters; scripts without
            // parameters carry only the URL.
            if (verification.verificationParameters == null) {
                val verificationScriptResource =
                    VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                        URL(url)
                    )
                verificationScriptResources.add(verificationScriptResource)
            } else {
                val verificationScriptResource =
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        verification.vendorKey,
                        URL(url), verification.verificationParameters
                    )
                verificationScriptResources.add(verificationScriptResource)
            }
        }

        val adSession = AdSession.createAdSession(
            adSessionConfiguration, AdSessionContext.createNativeAdSessionContext(
                partner,
                omidJsService,
                verificationScriptResources,
                null,
                ""
            )
        )
        adSession.registerAdView(nativeAdView)
        return adSession
    }

    /**
     * Inserts the OM script content into the ad's HTML so an HTML ad can talk to the SDK.
     */
    fun injectScript(context: Context, adHtml: String): String {
        return ScriptInjector.injectScriptContentIntoHtml(readOmidScript(context), adHtml)
    }

    fun isActive(): Boolean = active

    // The names other callers use for the members above.
    val isEnabled get() = active
    fun errorHandler() = errorLogger
    fun getPercentage(context: Context) = getDeviceVolume(context)
    fun createAdSession(webView: WebView) = createHtmlAdSession(webView)
}
