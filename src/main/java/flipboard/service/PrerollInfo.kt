package flipboard.service

import android.net.Uri
import flipboard.toolbox.usage.UsageEvent

/**
 * Whether a video gets a preroll ad and why; adTagUri is the ad to play, null when there is none.
 */
class PrerollInfo(val reason: UsageEvent.PrerollReason) {
    var adTagUri: Uri? = null
}
