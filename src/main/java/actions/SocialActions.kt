/*
 * Carries out what the user does with items, sections and comments: it opens their screens, likes,
 * votes, flags and reports, shares through the system chooser, follows and posts. Server calls go
 * through the manager's API client. Most of them run on the IO scheduler and answer on the main
 * thread, where the result updates local state, shows a message or goes to the log. Many entry
 * points are overloads that lead into a few methods, such as toggleLike, openItem and shareText,
 * so a change there reaches all of their callers. Usage events are submitted as the call is made,
 * without waiting on the server.
 */
package actions

import androidx.fragment.app.FragmentManager
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.resources.R
import app.usage.AdTracker
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BitmapUtil
import flipboard.util.FlipLog
import flipboard.util.FlipboardNavigator
import flipboard.gui.FlipToast
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File

/**
 * What a user does with items, sections and comments: open, like, follow, share, invite, report.
 * Server calls go through the API client; every action is reported as a usage event.
 */
object SocialActions {
    /**
     * Shared log for finished or failed server calls made by this object.
     */
    @JvmField
    val log: FlipLog = FlipLog.getOrCreate("social")

    /**
     * Returns the object itself, so Java callers and the nested helper can reach it as an
     * instance.
     */
    @JvmStatic
    val instance: SocialActions
        get() = this

    /**
     * Looked up on each access rather than stored, so it is whatever requireInstance returns at
     * call time.
     */
    val manager: FlipboardManager
        get() = FlipboardManager.requireInstance()

    fun interface Action {
        fun run()
    }

    /**
     * Told when the user picks the author's entry in flagComment's menu; the other entry, the
     * flag, is handled here instead.
     */
    interface FlagCommentListener {
        fun onBlockUser()
    }

    /**
     * promptServiceLogin passes true only when OK was pressed and the user holds an account for
     * the service at that moment.
     */
    interface LoginObserver {
        fun onLoginResult(result: Boolean, service: ConfigService?)
    }

    /**
     * Holds the user report so that Java code reaches it as SocialActions.ReportHelper.reportUser.
     */
    object ReportHelper {
        /** Reports the user as the author of something abusive in section; reason names what. */
        @JvmStatic
        fun reportUser(userId: String, section: Section, activity: FlipboardActivity, reason: String) {
            // The thanks message shows only after the server accepts the report; a failure is only
            // logged.
            instance.manager.flapClient.client.reportUser(userId, section.remoteId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ activity.sharePanel.showSuccess(activity.getString(R.string.report_ad_thanks)) }, { log.warn("report of user %s failed: %s", userId, it) })
            // The usage event goes out at once, whatever the server answers, with the reason set
            // as its type.
            AdTracker.createUsageEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.report, section)
                .set(UsageEvent.CommonEventData.target_id, userId)
                .set(UsageEvent.CommonEventData.type, reason)
                .submit()
        }
    }

    /**
     * A comment with no service is counted as the app's own.
     */
    @JvmStatic
    fun isFlipboardComment(comment: Commentary): Boolean = comment.service == null || comment.service == "flipboard"

    /** Comments of others on the app's own service can be flagged. */
    @JvmStatic
    fun canFlag(comment: Commentary): Boolean = isFlipboardComment(comment) && comment.userid != instance.manager.getUser().uid

    /**
     * Reporting follows the same rule as flagging.
     */
    @JvmStatic
    fun canReport(comment: Commentary): Boolean = canFlag(comment)

    /**
     * The dialog only informs; OK dismisses it with no further action.
     */
    @JvmStatic
    fun showLoginRequired(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.login_required_title)
            .setMessage(R.string.login_required_message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Offers to block the comment's author or to flag the comment. */
    @JvmStatic
    fun flagComment(comment: Commentary, section: Section, item: FeedItem, manager: FragmentManager, listener: FlagCommentListener, view: View) {
        // Entry 0 is the author's display name, or the user id when there is none, and leads to
        // blocking; entry 1 is the report label and sends the flag.
        AlertDialog.Builder(view.context)
            .setItems(arrayOf(comment.authorDisplayName ?: comment.userid, view.context.getString(R.string.report_ad_confirm_title))) { _, which ->
                if (which == 0) listener.onBlockUser() else instance.reportComment(comment, section, item, view)
            }
            .show()
    }

    fun reportComment(comment: Commentary, section: Section, item: FeedItem, view: View) {
        // Flags the comment within its item, sending the item id, the section, the item's source
        // URL, the comment id and the author's id; the outcome is only logged.
        manager.flapClient.client.flagItemDetailed(item.getId(), section.remoteId, item.getSourceURL(), "comment", comment.id, comment.userid)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ log.info("flagged comment %s", comment.id) }, { log.warn("flagging comment %s failed: %s", comment.id, it) })
    }

    @JvmStatic
    fun reportSection(activity: Activity, section: Section, navFrom: String) {
        // Flags the section by its remote id under the type section; the outcome is only logged,
        // while the usage event below is sent right away.
        instance.manager.flapClient.client.flagItemByType(section.remoteId, "section")
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ log.info("reported section %s", section.remoteId) }, { log.warn("report of section %s failed: %s", section.remoteId, it) })
        AdTracker.createUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.report, section)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    @JvmStatic
    @JvmOverloads
    fun voteComment(comment: Commentary, activity: Activity, vote: Commentary.CommentVote, onError: () -> Unit = {}, onSuccess: () -> Unit = {}) {
        // The vote is sent as the enum constant's name in lower case. The comment's vote state
        // changes only after the server accepts, and then onSuccess runs; a failure only calls
        // onError.
        instance.manager.flapClient.client.voteItem(comment.id, vote.name.lowercase())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ comment.setUserVoteState(vote); onSuccess() }, { onError() })
    }

    /** Likes the item, or unlikes it when the user already likes it. */
    @JvmStatic
    fun toggleLike(item: FeedItem, activity: Activity, section: Section?, navFrom: String) {
        // The like state flips locally before the request is sent. For example, an unliked item
        // becomes liked and likeItem is called; if that call fails, the error handler sets the
        // item back to unliked.
        val liked = !item.isLiked()
        item.setLiked(liked)
        val client = instance.manager.flapClient.client
        (if (liked) client.likeItem(item.getId()) else client.unlike(item.getId()))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, { item.setLiked(!liked) })
        // The event names the new state, like or unlike, and is sent even if the request later
        // fails.
        AdTracker.createUsageEvent(UsageEvent.EventCategory.item, if (liked) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike, section, item)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    /**
     * Acts on likeItem when it is given, otherwise on item.
     */
    @JvmStatic
    @JvmOverloads
    fun likeItem(activity: Activity, section: Section?, item: FeedItem, likeItem: FeedItem?, navFrom: String, view: View?, isSponsoredStoryboard: Boolean = false, filter: UsageEvent.Filter? = null) =
        toggleLike(likeItem ?: item, activity, section, navFrom)

    /**
     * Chooses its target the same way as likeItem.
     */
    @JvmStatic
    fun openLikeItem(activity: Activity, section: Section?, item: FeedItem, likeItem: FeedItem?, navFrom: String, view: View?) =
        toggleLike(likeItem ?: item, activity, section, navFrom)

    @JvmStatic
    @JvmOverloads
    fun openItemDetail(item: FeedItem, activity: Activity, navFrom: String, section: Section? = null) {
        // Without a section, a section built from the item supplies the id that the detail screen
        // opens in.
        val sectionId = section?.remoteId ?: Section(item).remoteId
        activity.startActivity(FlipboardNavigator.buildDetailIntent(activity, item.getId(), sectionId, false, navFrom))
    }

    /**
     * Takes its arguments in a different order and leads to the method above.
     */
    @JvmStatic
    @JvmOverloads
    fun openItemDetail(activity: Activity, item: FeedItem, section: Section?, navFrom: String, filter: UsageEvent.Filter?, isSponsoredStoryboard: Boolean = false) =
        openItemDetail(item, activity, navFrom, section)

    /** Opens the item: its section when it links to one, its video, or its detail page. */
    @JvmStatic
    fun openItem(item: FeedItem, section: Section?, activity: Activity, navFrom: String, showComments: Boolean) {
        // Comments open only when they are asked for and a section is known; asking without a
        // section still goes to the item's link.
        if (showComments && section != null) {
            openComments(item, section, activity, navFrom, true, null)
        } else {
            FlipboardNavigator.openItemLink(activity, item, navFrom)
        }
    }

    /**
     * Never opens comments.
     */
    @JvmStatic
    fun openItem(activity: Activity, item: FeedItem, section: Section?, navFrom: String) = openItem(item, section, activity, navFrom, false)

    /**
     * Both this name and viewItemInSection lead to openItem with the same arguments.
     */
    @JvmStatic
    fun openItemPage(item: FeedItem, section: Section?, activity: Activity, navFrom: String, showComments: Boolean) = openItem(item, section, activity, navFrom, showComments)

    @JvmStatic
    fun viewItemInSection(item: FeedItem, section: Section?, activity: Activity, navFrom: String, showComments: Boolean) = openItem(item, section, activity, navFrom, showComments)

    /**
     * Opens the item's link, as openItem does with showComments false.
     */
    @JvmStatic
    @JvmOverloads
    fun openItemFromView(
        activity: Activity, view: View, section: Section?, item: FeedItem, navFrom: String, method: String?, contentView: View?, backgroundColorRes: Int,
        isSponsoredStoryboard: Boolean = false, filter: UsageEvent.Filter? = null,
    ) = openItem(item, section, activity, navFrom, false)

    /**
     * Opens the detail of a section built from item.
     */
    @JvmStatic
    fun openItemSection(activity: Activity, view: View?, section: Section?, item: FeedItem, navFrom: String, title: String?) =
        FlipboardNavigator.openSectionDetail(activity, Section(item), navFrom)

    /**
     * Opens the comment screen with false as the sixth argument; openSocialCard differs only in
     * passing true there.
     */
    @JvmStatic
    @JvmOverloads
    fun openComments(item: FeedItem, section: Section, activity: Activity, navFrom: String, focusInput: Boolean, filter: UsageEvent.Filter? = null) =
        FlipboardNavigator.openComments(activity, section, item, navFrom, focusInput, false, null)

    @JvmStatic
    fun openSocialCard(item: FeedItem, section: Section, activity: Activity, navFrom: String, focusInput: Boolean) =
        FlipboardNavigator.openComments(activity, section, item, navFrom, focusInput, true, null)

    @JvmStatic
    fun openSection(activity: Activity, section: Section, navFrom: String, backgroundColorRes: Int) =
        FlipboardNavigator.openSectionDetail(activity, section, navFrom)

    @JvmStatic
    fun openSectionPage(activity: Activity, section: Section, navFrom: String) =
        FlipboardNavigator.openSectionDetail(activity, section, navFrom)

    /** Shares the section (the profile share's): its title and short link go out through the apps that take it, under [messageRes]. */
    @JvmStatic
    @JvmOverloads
    fun followSection(activity: Activity, section: Section, navFrom: String, method: String?, messageRes: Int = 0) {
        // A messageRes of 0, the default, makes the section title the chooser heading.
        val title = if (messageRes != 0) activity.getString(messageRes) else section.title
        // The cast requires activity to be a FlipboardActivity. Once the short link arrives, the
        // shared text is the section title and the link joined by a space, with a null part left
        // out.
        instance.manager.flapClient.shortenSection(activity as FlipboardActivity, section.remoteId, section.title, section.imageUrl?.largestAvailableUrl, false, null)
            .subscribe({ (link, _) -> shareText(activity, title, listOfNotNull(section.title, link).joinToString(" "), section.title, null) },
                { log.warn("share of section %s failed: %s", section.remoteId, it) })
        // Logged as a section share as soon as the request starts.
        AdTracker.createUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.share, section)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    @JvmStatic
    fun followFromItem(activity: FlipboardActivity, navFrom: String?, section: Section?, service: FeedItem, usageTrigger: String, topicDisplayNameForAnalytics: String?) {
        // A topic link on the item takes precedence; otherwise the section is built from the item
        // itself, and it is added at the end of the user's sections.
        val topic = service.topicSectionLink
        val toFollow = if (topic != null) Section(topic) else Section(service)
        instance.manager.getUser().addSectionAtEnd(toFollow, true, true, navFrom, usageTrigger, topicDisplayNameForAnalytics)
    }

    /** Opens the topic the item is tagged with. */
    @JvmStatic
    fun tagItem(activity: FlipboardActivity, service: FeedItem, section: Section?, usageTrigger: String) {
        // Items without a topic link do nothing.
        val topic = service.topicSectionLink ?: return
        FlipboardNavigator.openSectionDetail(activity, Section(topic), usageTrigger)
    }

    /** Shares text through the apps that take it. */
    @JvmStatic
    fun shareText(context: Context?, title: String?, text: String?, subject: String?, imageUri: Uri?) {
        // A null context makes the call do nothing.
        context ?: return
        val intent = Intent(Intent.ACTION_SEND).setType(if (imageUri != null) "image/*" else "text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject ?: title)
        imageUri?.let { intent.putExtra(Intent.EXTRA_STREAM, it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // The chooser shows title as its heading, so the user picks the target app on each share.
        context.startActivity(Intent.createChooser(intent, title))
    }

    @JvmStatic
    @JvmOverloads
    fun shareItem(activity: Activity, item: FeedItem, section: Section?, navFrom: String, flipEnabled: Boolean = true) {
        // The item's source URL is the whole text, and its title serves as both the chooser
        // heading and the subject.
        shareText(activity, item.getTitle(), item.getSourceURL(), item.getTitle(), null)
        AdTracker.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    /**
     * Leads to shareItem with flipEnabled at its default.
     */
    @JvmStatic
    fun openShareSheet(activity: Activity, anchor: View?, section: Section?, item: FeedItem, navFrom: String, method: String?, originSectionIdentifier: String?) =
        shareItem(activity, item, section, navFrom)

    /** Flips [item] into a magazine: the flip sheet (ShareActivity) for the item's link, from [section]. */
    @JvmStatic
    fun showSheet(activity: Activity, view: View?, section: Section?, item: FeedItem, navFrom: String, title: String?) {
        // ShareActivity receives the item's source URL as its text and the screen the user came
        // from; the section id is added only when a section is given.
        val flip = Intent(activity, ShareActivity::class.java).putExtra(Intent.EXTRA_TEXT, item.sourceURL).putExtra("flipboard.extra.navigating.from", navFrom)
        section?.let { flip.putExtra("extra_section_id", it.remoteId) }
        activity.startActivity(flip)
    }

    /** Asks someone to contribute to a magazine: shares the invite link, with a picture of it when given. */
    @JvmStatic
    fun shareContributorInvite(activity: Activity, accountName: String?, title: String?, inviteUrl: String?, imageUrl: String?, imageUri: Uri?, remoteId: String?, partnerId: String?, navFrom: String?) {
        // The text is the account name, title and invite URL, each left out when null and joined
        // by spaces; for example, a null account name leaves only the title and URL. The image, if
        // any, is attached as a stream.
        shareText(activity, title, listOfNotNull(accountName, title, inviteUrl).joinToString(" "), title, imageUri)
        // Built with UsageEvent.create rather than from a section, this event carries the
        // magazine's remote id and partner id.
        UsageEvent.create(UsageEvent.EventAction.invite_contributor, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.section_id, remoteId)
            .set(UsageEvent.CommonEventData.partner_id, partnerId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    /** Posts what the compose screens send, the message with its url or image, into the magazine; the screen closes once it is in. */
    @JvmStatic
    fun inviteContributor(activity: Activity, magazine: Magazine, url: String?, message: String?) {
        // Posts to the magazine's own service, with the magazine's target as the only target.
        // Success closes the activity, while a false result or an error leaves it open and shows a
        // toast.
        instance.manager.flapClient.client.composePost(message, magazine.service, url, null, listOf(magazine.magazineTarget), null)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ if (it.success) activity.finish() else FlipToast(activity).show(activity.getString(R.string.error_flip_failed)) },
                { FlipToast(activity).show(activity.getString(R.string.error_flip_failed)) })
    }

    /** A picture of what the activity shows, saved in the cache, or null when it can't be taken. */
    @JvmStatic
    fun captureScreenshotUri(activity: Activity): Uri? {
        // No window means there is nothing to draw.
        val view = activity.window?.decorView ?: return null
        // A view that is not yet laid out has zero size, and createBitmap rejects zero dimensions.
        if (view.width <= 0 || view.height <= 0) return null
        // ARGB_8888 takes 4 bytes per pixel, so a 1080 by 1920 view needs about 8.3 MB.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The fixed name means each capture replaces the previous one.
        val file = File(activity.cacheDir, "screenshot.png")
        return try {
            BitmapUtil.saveBitmap(bitmap, file)
            Uri.fromFile(file)
        } catch (e: Exception) {
            // Any failure while saving gives null instead of a uri.
            null
        } finally {
            // Runs after the save in both outcomes, so the bitmap is freed whether or not the file
            // was written.
            bitmap.recycle()
        }
    }

    /** Asks the user to sign in to service; the observer hears whether they did. */
    @JvmStatic
    fun promptServiceLogin(activity: FragmentActivity, service: ConfigService, observer: LoginObserver) {
        // OK reports whether the user holds an account for the service's id at the moment of the
        // tap; Cancel reports false.
        AlertDialog.Builder(activity)
            .setTitle(R.string.login_required_title)
            .setMessage(R.string.login_required_message)
            .setPositiveButton(android.R.string.ok) { _, _ -> observer.onLoginResult(instance.manager.getUser().hasAccount(service.id), service) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> observer.onLoginResult(false, service) }
            .show()
    }
}
