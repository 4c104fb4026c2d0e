/*
 * Decides whether to show a login link by placing the device's udid in one of three groups under
 * bucket 749 and logging that group. Internal builds always show the link. Tracing, boxer or
 * tablet mode, a null udid or no matching group all mean no link.
 */
package app.onboarding

import experiments.Bucketing
import experiments.ExperimentLogger
import flipboard.service.FlipboardManager

object LoginLinkExperiment {
    private enum class LoginLinkGroup(
        val lowerBound: Int, val upperBound: Int,
        val groupId: Int,
        val showLoginLink: Boolean
    ) {
        CONTROL_1(1, 6, 1, false),
        CONTROL_2(7, 12, 2, false),
        LOGIN_LINK(13, 18, 3, true);
    }

    private fun pickGroup(): LoginLinkGroup? {
        val bucketId = 749
        if (FlipboardManager.tracingRequested || FlipboardManager.requireInstance().isBoxer || FlipboardManager.requireInstance().isTabletMode) {
            return null
        }
        val udid = FlipboardManager.requireInstance().udid ?: return null
        for (group in LoginLinkGroup.values()) {
            // The bounds 1-6, 7-12 and 13-18 don't overlap, so at most one group matches. Only
            // that group is logged.
            if (Bucketing.isInBucket(bucketId, udid, 100, group.lowerBound, group.upperBound)) {
                ExperimentLogger.log(bucketId.toString(), group.groupId.toString())
                return group
            }
        }
        return null
    }

    fun shouldShowLoginLink(): Boolean {
        if (FlipboardManager.requireInstance().isInternalPackage) {
            return true
        }

        val group = pickGroup()
        return group != null && group.showLoginLink
    }
}
