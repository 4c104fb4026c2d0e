package flipboard.gui

import android.content.Context
import app.resources.R
import flipboard.model.ConfigService

/**
 * Texts shown to the user about a service (a share target or an account).
 */
object ServiceMessages {
    /** The error shown when a share to [service] failed: the service's display name in the share error format. */
    fun shareErrorText(context: Context, service: ConfigService): String =
        context.getString(R.string.share_error_format, service.displayName())
}
