/*
 * Starts App Center crash reporting, installing the crash listener before the Crashes service is
 * started.
 */
package actions

import android.app.Application
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes

object CrashReporter {
    @JvmStatic
    fun start(application: Application, appSecret: String) {
        Crashes.setListener(AdditionalInfoProvider())
        AppCenter.start(application, appSecret, Crashes::class.java)
    }
}
