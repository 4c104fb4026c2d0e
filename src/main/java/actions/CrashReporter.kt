package actions

import android.app.Application
import com.microsoft.appcenter.crashes.Crashes
import services.ServiceLauncher

object CrashReporter {
    @JvmStatic
    fun start(application: Application, appSecret: String) {
        // The additional info provider is registered before the crash service starts.
        Crashes.R(AdditionalInfoProvider())
        ServiceLauncher.start(application, appSecret, Crashes::class.java)
    }
}
