/*
 * Reports whether the package manager lists the ARC device-management system feature.
 */
package flipboard.service

object ArcDeviceCheck : () -> Boolean {

    override fun invoke(): Boolean {
        return FlipboardManager.instance.appContext.packageManager.hasSystemFeature("org.chromium.arc.device_management")
    }
}
