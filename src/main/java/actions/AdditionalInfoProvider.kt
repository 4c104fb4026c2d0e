package actions

import attachments.ReportAttachment
import crash.CrashReport
import flipboard.service.FlipboardManager
import reporting.ReportProvider

private class AdditionalInfoProvider : ReportProvider() {
    /**
     * Builds one plain-text attachment named additional_info.txt from app, storage, display, crash
     * and user state read at report time.
     */
    override fun createAttachments(report: CrashReport): Iterable<ReportAttachment> {
        // Every value is read from the shared manager instance when the report is built, so the
        // text reflects state at crash time.
        val flip = FlipboardManager.instance
        return listOf(
            ReportAttachment.fromText(
                "Additional Info: \n" +
                        "\n" +
                        "appVersion: ${flip.flapClient.appVersion}\n" +
                        "systemInfo: ${flip.storageInfo}\n" +
                        "displayInfo: ${flip.screenDescription}\n" +
                        "\n" +
                        "crashInfo: ${flip.crashInfo}\n" +
                        "\n" +
                        "userInfo: ${flip.user.userInfo}",
                "additional_info.txt"
            )
        )
    }
}
