/*
 * Sends the ad's MRAID container state into its web view. Each method builds a short JavaScript
 * call on the mraid object from values read through MraidView's static accessors, converts pixel
 * geometry with ViewUtils.pxToDp and the view's context, and passes the script to
 * ViewUtils.evaluateJavascript on mraidView.webView. The only state changed here is the view's
 * last reported state, which fireStateChangeIfChanged reads and updates so that a state is
 * reported once until it changes again.
 */
package flipboard.mraid

import app.common.ViewUtils

class MraidBridge internal constructor(private val mraidView: MraidView) {

    fun fireReadyEvent() {
        ViewUtils.evaluateJavascript(mraidView.webView, "mraid.fireReadyEvent()")
    }

    /**
     * Reports the view's state to the ad if it differs from the last reported one.
     * Returns whether an event was fired.
     */
    fun fireStateChangeIfChanged(): Boolean {
        if (MraidView.getLastReportedState(mraidView) != MraidView.getState(mraidView)) {
            // The state's value is wrapped in escaped double quotes so it reaches the script as a
            // JavaScript string literal.
            ViewUtils.evaluateJavascript(mraidView.webView, "mraid.fireStateChangeEvent(\"" + MraidView.getState(mraidView).value + "\")")
            // The state is recorded after the event is sent, so a second call with no change in
            // between returns false and runs no script.
            MraidView.setLastReportedState(mraidView, MraidView.getState(mraidView))
            return true
        }
        return false
    }

    fun fireViewableChangeEvent(isViewable: Boolean) {
        // A Kotlin Boolean interpolates as true or false, which the script reads as a JavaScript
        // boolean.
        ViewUtils.evaluateJavascript(mraidView.webView, "mraid.fireViewableChangeEvent($isViewable)")
    }

    fun sendDefaultPosition() {
        val x = ViewUtils.pxToDp(MraidView.getDefaultPosition(mraidView).left, mraidView.context)
        val y = ViewUtils.pxToDp(MraidView.getDefaultPosition(mraidView).top, mraidView.context)
        val width = ViewUtils.pxToDp(MraidView.getDefaultPosition(mraidView).width(), mraidView.context)
        val height = ViewUtils.pxToDp(MraidView.getDefaultPosition(mraidView).height(), mraidView.context)
        ViewUtils.evaluateJavascript(mraidView.webView, "mraid.setCurrentPosition($x, $y, $width, $height)")
    }

    fun sendCurrentPosition() {
        val x = ViewUtils.pxToDp(MraidView.getCurrentPosition(mraidView).left, mraidView.context)
        val y = ViewUtils.pxToDp(MraidView.getCurrentPosition(mraidView).top, mraidView.context)
        val width = ViewUtils.pxToDp(MraidView.getCurrentPosition(mraidView).width(), mraidView.context)
        val height = ViewUtils.pxToDp(MraidView.getCurrentPosition(mraidView).height(), mraidView.context)
        ViewUtils.evaluateJavascript(mraidView.webView, "mraid.setCurrentPosition($x, $y, $width, $height)")
    }

    fun setLogLevelError() {
        // Concatenation yields the single statement mraid.logLevel = mraid.LogLevelEnum.ERROR;.
        ViewUtils.evaluateJavascript(mraidView.webView, "mraid.logLevel = mraid.LogLevelEnum." + "ERROR" + ';')
    }

    fun sendSupportedFeatures() {
        // One script call is made per supported feature; an empty collection sends nothing.
        for (key in mraidView.supportedFeatures) {
            ViewUtils.evaluateJavascript(mraidView.webView, "mraid.setSupports(\"" + key.value + "\", true);")
        }
    }

    fun setPlacementInline() {
        ViewUtils.evaluateJavascript(mraidView.webView, "mraid.setPlacementType(\"" + MraidView.PlacementType.INLINE.value + "\")")
    }

    fun sendScreenSize() {
        // Screen size is converted with the same pxToDp call as the positions, so the ad sees all
        // geometry in one unit.
        val width = ViewUtils.pxToDp(MraidView.getScreenSize(mraidView).width, mraidView.context)
        val height = ViewUtils.pxToDp(MraidView.getScreenSize(mraidView).height, mraidView.context)
        ViewUtils.evaluateJavascript(mraidView.webView, "mraid.setScreenSize($width, $height)")
    }
}
