/*
 * Logs an invite-contributor email share when it receives an intent built by createIntent.
 * createIntent writes four extras under fixed keys and onReceive reads the same keys back, so the
 * two must stay in step.
 */
package flipboard.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ads.MagazineActions
import flipboard.toolbox.usage.UsageEvent

class InviteContributorReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without extras logs nothing; a missing key reads as null.
        intent.extras?.let {
            MagazineActions.logEmailShare(
                    UsageEvent.EventAction.invite_contributor,
                    it.getString("extra_magazine_remote_id"),
                    it.getString("extra_magazine_partner_id"),
                    it.getString("extra_magazine_invite_link"),
                    it.getString("extra_nav_from"))
        }
    }

    companion object {
        fun createIntent(context: Context, remoteId: String, partnerId: String?, inviteLink: String, navFrom: String) =
                Intent(context, InviteContributorReceiver::class.java).apply {
                    putExtra("extra_magazine_remote_id", remoteId)
                    // partnerId may be null and is passed through unchanged to the log call.
                    putExtra("extra_magazine_partner_id", partnerId)
                    putExtra("extra_magazine_invite_link", inviteLink)
                    putExtra("extra_nav_from", navFrom)
                }
    }
}
