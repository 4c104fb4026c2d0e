/*
 * Routes the user to a separate app package, to its store listing, or to this app's own section
 * and share screens. Each public entry point first checks whether the user is signed in. Signed-in
 * paths then check whether the other package is enabled, and those answers pick the intent.
 * openBriefingPlus and shareArticle submit an open_flipboard usage event naming the chosen target,
 * while openSectionLink submits one only on its deep-link and store branches. Every store path
 * goes through one private helper, so each carries the same referrer parameters.
 */
package actions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import app.common.isPackageEnabled
import app.resources.R
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object BriefingPlusLauncher {

    /**
     * Builds a view intent for the store listing. The referrer is a single query value assembled
     * from an ordered map. Campaign "spring" yields
     * utm_source=briefing&utm_medium=briefing_plus&utm_campaign=spring, and appendQueryParameter
     * then percent-encodes it so its = and & stay inside the one referrer parameter.
     */
    private fun createPlayStoreIntent(campaign: String): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://play.google.com/store/apps/details")
                    .buildUpon()
                    .appendQueryParameter("id", "flipboard.app")
                    .appendQueryParameter("referrer",
                            mapOf(
                                    "utm_source" to "briefing",
                                    "utm_medium" to "briefing_plus",
                                    "utm_campaign" to campaign
                            ).map { "${it.key}=${it.value}" }.joinToString("&")
                    )
                    .build()
            // Setting the package limits resolution to the store app, so the URL is not offered to
            // other handlers such as browsers.
            `package` = "com.android.vending"
            // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with NEW_TASK, and NEW_TASK also
            // lets a non-Activity context start the intent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }

    @JvmStatic
    fun openBriefingPlus(context: Context, navFrom: String, campaign: String) {
        // The target starts as briefing and keeps that value only on the signed-out branch, which
        // opens this app's launch screen.
        var target = UsageEvent.TargetId.briefing
        val intent = if (FlipboardManager.instance.user.isSignedIn) {
            if (context.packageManager.isPackageEnabled("flipboard.app")) {
                target = UsageEvent.TargetId.flipboard
                Intent().apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    // The explicit class name in the other package means only that component can
                    // receive the intent.
                    setClassName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
                }
            } else {
                createPlayStoreIntent(campaign).also {
                    target = UsageEvent.TargetId.play_store
                }
            }
        } else {
            LaunchActivity.createStartIntent(context, navFrom)
        }
        context.startActivity(intent)
        // Runs after startActivity on every branch, using the target set by whichever branch built
        // the intent.
        submitOpenUsage(target, navFrom)
    }

    @JvmStatic
    fun openSectionLink(
            activity: Activity,
            sectionLink: ValidSectionLink,
            canOpenInFlipboard: Boolean,
            navFrom: String,
            referringSectionId: String? = null,
            originSectionId: String? = null,
            ad: Ad? = null,
            section: Section? = null,
            campaign: String = "briefing_plus_unknown"
    ) {
        // Example: a signed-in user with the package disabled and canOpenInFlipboard false goes to
        // the store, while the same user with the flag true stays in this app. A signed-out user
        // always stays in this app, whatever the flag.
        if (FlipboardManager.instance.user.isSignedIn) {
            if (activity.packageManager.isPackageEnabled("flipboard.app")) {
                activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    // The section's remote id becomes the path of a showSection deep link, and the
                    // package restriction keeps the link inside the other app.
                    data = Uri.parse("flipboard://showSection/${sectionLink.remoteId}")
                    `package` = "flipboard.app"
                })
                submitOpenUsage(UsageEvent.TargetId.flipboard, navFrom)
            } else if (canOpenInFlipboard) {
                // Neither this branch nor the signed-out branch submits a usage event here.
                openSectionInFlipboard(
                    sectionLink, ad, section, activity, navFrom, referringSectionId, originSectionId
                )
            } else {
                activity.startActivity(createPlayStoreIntent(campaign))
                submitOpenUsage(UsageEvent.TargetId.play_store, navFrom)
            }
        } else {
            openSectionInFlipboard(
                sectionLink, ad, section, activity, navFrom, referringSectionId, originSectionId
            )
        }
    }

    private fun openSectionInFlipboard(
        valid: ValidSectionLink,
        ad: Ad?,
        section: Section?,
        context: Activity,
        navFrom: String,
        referringSectionId: String?,
        originSectionId: String?
    ) {
        // Builds the launch from the link plus the optional ad and section. The trailing block
        // adds a boolean extra to the intent before it starts.
        SectionNavigator.Launch.fromLink(
            valid, ad, section
        ).open(
            activity = context, navFrom = navFrom,
            referringSectionId = referringSectionId,
            originSectionId = originSectionId
        ) {
            putExtra("extra_launched_from_samsung", true)
        }
        // Called right after the start, so the section enter and exit animations replace the
        // default transition for that launch.
        context.overridePendingTransition(R.anim.section_enter, R.anim.section_exit)
    }

    /**
     * navFrom is nullable here, although every caller in this object passes a non-null value.
     */
    private fun submitOpenUsage(target: UsageEvent.TargetId, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.target_id, target)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }

    fun shareArticle(
            activity: FlipboardActivity,
            item: FeedItem,
            anchor: View?,
            originSectionIdentifier: String?,
            navFrom: String,
            campaign: String
    ) {
        // Signed-in users go to the other package's share screen with the article URL as plain
        // text, or to the store. Signed-out users get this app's own share sheet and no
        // open_flipboard event.
        if (FlipboardManager.instance.user.isSignedIn) {
            var target = UsageEvent.TargetId.briefing
            activity.startActivity(
                if (activity.packageManager.isPackageEnabled("flipboard.app")) {
                    Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                        type = "text/plain"
                        setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
                    }.also {
                        target = UsageEvent.TargetId.flipboard
                    }
                } else {
                    createPlayStoreIntent(campaign).also {
                        target = UsageEvent.TargetId.play_store
                    }
                }
            )
            submitOpenUsage(target, navFrom)
        } else {
            SocialActions.openShareSheet(
                activity,
                anchor,
                null,
                item,
                navFrom,
                null,
                originSectionIdentifier
            )
        }
    }
}
