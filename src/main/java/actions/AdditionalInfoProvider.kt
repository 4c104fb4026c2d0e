/*
 * Attaches one plain-text file, additional_info.txt, to each crash report by overriding the App
 * Center crash listener's attachment hook. The text is built from the shared FlipboardManager when
 * the attachments are requested: app version, storage, screen, crash and user descriptions.
 */
package actions

import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport
import flipboard.service.FlipboardManager

class AdditionalInfoProvider : AbstractCrashesListener() {
    override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> {
        val flip = FlipboardManager.instance
        return listOf(
            ErrorAttachmentLog.attachmentWithText(
                "Additional Info: \n" +
                        "\n" +
                        "appVersion: ${flip.flapClient.appInfo}\n" +
                        "systemInfo: ${flip.getStorageInfo()}\n" +
                        "displayInfo: ${flip.getScreenInfo()}\n" +
                        "\n" +
                        "crashInfo: ${flip.crashInfo}\n" +
                        "\n" +
                        "userInfo: ${flip.user.describeUser()}",
                "additional_info.txt"
            )
        )
    }
}
