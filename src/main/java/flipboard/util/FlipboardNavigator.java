/*
 * Static helpers that build and start intents for the app's screens, so callers never build those
 * intents themselves. Many methods choose between a phone layout (the home carousel with a launch
 * target) and a tablet layout (the tablet table of contents or a section opened directly), based
 * on FlipboardManager's mode flags. Detail screens are reached through
 * buildDetailIntentWithFilter, which adds only the extras that have values. Item launches go
 * through startItemActivityWithOptions, which caches the item, marks it read and tracks the view
 * before starting the activity. Most methods pass a navFrom string into the intent for usage
 * tracking.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import actions.VideoPostUsage;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.CommentsActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.DetailActivityStayOnRotation;
import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.FlipComposeActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.SectionNavigator;
import flipboard.home.TabletTocActivity;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.model.SectionListItem;
import flipboard.service.FeedItemCache;
import flipboard.service.FeedSectionUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import app.resources.R;

import app.usage.AdTracker;

public class FlipboardNavigator {
    // Flipmag items can only be opened when metering does not restrict them.
    public static boolean isItemOpenable(Context context, FeedItem item) {
        return !item.isFlipmagItem() || MeteringHelper.getMeteringState(context, item) == MeteringHelper.MeteringState.NONE;
    }

    /**
     * The transition override comes after startActivity so that it applies to this launch.
     */
    public static void openFragmentWithTransition(Activity activity, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(activity, null, 26, navFrom);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.enterAnimation, R.anim.exitAnimation);
    }

    /**
     * Tablets get the category picker and phones the topic picker, both with the same launch
     * flags.
     */
    public static Intent getFirstLaunchIntent(Context context) {
        Intent intent;
        if (FlipboardManager.getSharedInstance().isTabletMode()) {
            intent = new Intent(context, (Class<?>) FirstLaunchCategoryPickerActivity.class);
        } else {
            intent = new Intent(context, (Class<?>) TopicPickerActivity.class);
        }
        intent.addFlags(335544320);
        return intent;
    }

    public static Intent buildDetailIntent(Context context, String itemId, String sectionId, boolean stayOnRotation, String navFrom) {
        return buildDetailIntentWithFilter(context, itemId, sectionId, stayOnRotation, navFrom, false, null);
    }

    /**
     * Empty or null strings are left out instead of stored as empty extras, so the detail screen
     * can tell a missing section, item or source from a blank one. stayOnRotation only picks the
     * activity class; the extras are the same for both.
     */
    public static Intent buildDetailIntentWithFilter(Context context, String itemId, String sectionId, boolean stayOnRotation, String navFrom, boolean openSocialCard, UsageEvent.Filter filter) {
        Intent intent = new Intent(context, (Class<?>) (stayOnRotation ? DetailActivityStayOnRotation.class : DetailActivity.class));
        if (!TextUtils.isEmpty(sectionId)) {
            intent.putExtra("sid", sectionId);
        }
        if (!TextUtils.isEmpty(itemId)) {
            intent.putExtra("extra_current_item", itemId);
        }
        if (!TextUtils.isEmpty(navFrom)) {
            intent.putExtra("flipboard_nav_from", navFrom);
        }
        if (openSocialCard) {
            intent.putExtra("extra_open_social_card", true);
        }
        if (filter != null) {
            intent.putExtra("flipboard_filter", filter);
        }
        return intent;
    }

    /**
     * Phones open the carousel on its third page. Tablets open the table of contents on the
     * profile with an added flag.
     */
    public static void openProfileScreen(Context context, String navFrom) {
        if (FlipboardManager.getSharedInstance().isPhone()) {
            context.startActivity(HomeCarouselActivity.createIntentForTarget(context, navFrom, new HomeCarouselActivity.LaunchTarget.TargetPageThree()));
            return;
        }
        Intent intent = TabletTocActivity.Companion.createIntent(context, TabletTocActivity.TocAction.OPEN_PROFILE);
        intent.addFlags(67108864);
        context.startActivity(intent);
    }

    /**
     * Same phone/tablet split as openProfileScreen, but for the second carousel page and the tiles
     * action.
     */
    public static void openTilesPage(Activity activity, String navFrom) {
        if (FlipboardManager.getSharedInstance().isPhone()) {
            activity.startActivity(HomeCarouselActivity.createIntentForTarget(activity, navFrom, new HomeCarouselActivity.LaunchTarget.TargetPageTwo()));
            return;
        }
        Intent intent = TabletTocActivity.Companion.createIntent(activity, TabletTocActivity.TocAction.OPEN_TILES_PAGE);
        intent.addFlags(67108864);
        activity.startActivity(intent);
    }

    /**
     * Caches the item under its section, then marks it read only if it can be read and is not
     * already read. The view is tracked in every case.
     */
    private static void markItemViewed(FeedItem feedItem, Section section) {
        FeedItemCache.cacheItem(section, feedItem);
        if (feedItem.getCanRead() && !feedItem.isRead()) {
            FlipboardManager.getSharedInstance().markItemRead(section, feedItem);
            FlipboardManager.getSharedInstance().markItemRead(section, null);
        }
        FlipboardUtil.trackItemViewed(feedItem);
    }

    public static void openServiceList(Context context, ConfigService configService, String pageKey, String title) {
        Intent intent = new Intent(context, (Class<?>) ServiceListActivity.class);
        intent.putExtra("key_account_id", configService.id);
        intent.putExtra("key_pagekey", pageKey);
        intent.putExtra("key_title", title);
        context.startActivity(intent);
    }

    public static void openServiceListItem(Context context, ConfigService configService, SectionListItem sectionListItem) {
        Intent intent = new Intent(context, (Class<?>) ServiceListActivity.class);
        intent.putExtra("key_account_id", configService.id);
        // The list item is sent as its toString form, so the receiving screen must parse that
        // string back.
        intent.putExtra("key_section_list_item", sectionListItem.toString());
        intent.putExtra("key_title", sectionListItem.getTitle());
        context.startActivity(intent);
    }

    public static void openSectionById(Context context, String sectionId, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, null, 16, navFrom);
        intent.putExtra("extra_section_id", sectionId);
        context.startActivity(intent);
    }

    public static void openGenericFragment(Context context, String title, String navFrom) {
        context.startActivity(GenericFragmentActivity.createIntent(context, title, 12, navFrom));
    }

    /**
     * The result comes back through the callback registered under requestCode. The section link's
     * source URL is added only when a link is given.
     */
    public static void openComposer(FlipboardActivity baseActivity, FeedSectionLink feedSectionLink, String remoteId, int requestCode, FlipboardActivity.ActivityResultCallback activityResultCallback) {
        Intent intent = new Intent(baseActivity, (Class<?>) FlipComposeActivity.class);
        intent.putExtra("remoteId", remoteId);
        if (feedSectionLink != null) {
            intent.putExtra("sectionLink", feedSectionLink.sourceURL);
        }
        baseActivity.startActivityWithCallback(intent, requestCode, activityResultCallback);
    }

    /**
     * The page title is loaded from the app context's resources rather than from the passed
     * context.
     */
    public static void openAccountTokenPage(Context context, Uri tokenUri, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, FlipboardManager.getSharedInstance().getAppContext().getString(R.string.tokenPageTitle), 13, navFrom);
        if (tokenUri != null) {
            intent.putExtra("extra_token_uri", tokenUri);
        }
        context.startActivity(intent);
    }

    public static void openUrlFragment(Context context, String title, String url, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, title, 27, navFrom);
        intent.putExtra("extra_url", url);
        context.startActivity(intent);
    }

    /**
     * Tablets open the user's cover stories section directly, and phones open the carousel at its
     * cover stories target.
     */
    public static void openSectionOrCarousel(Context context, String navFrom) {
        if (FlipboardManager.getSharedInstance().isTabletMode()) {
            SectionNavigator.fromSection(FlipboardManager.getSharedInstance().getUser().getCoverStories()).open(context, navFrom);
        } else {
            context.startActivity(HomeCarouselActivity.createIntentForTarget(context, navFrom, new HomeCarouselActivity.LaunchTarget.CoverStoriesTarget()));
        }
    }

    /**
     * Placeholder magazines have no remote feed, so they open a generic page titled with the
     * magazine's name instead of a section.
     */
    public static void openMagazine(Context context, Magazine magazine, String navFrom) {
        if (magazine.isDummyMagazine) {
            openGenericFragment(context, magazine.title, navFrom);
        } else {
            SectionNavigator.create(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL).open(context, navFrom);
        }
    }

    /**
     * Starts a refresh of the notifications section, if the user has one, before the screen opens.
     * Tablets use the table of contents action, and phones use the first carousel page.
     */
    public static void openNotifications(Context context, String navFrom) {
        Section section = FlipboardManager.getSharedInstance().getUser().getNotificationsSection();
        if (section != null) {
            FeedSectionUpdater.refreshSection(section, false, false);
        }
        context.startActivity(FlipboardManager.getSharedInstance().isTabletMode() ? TabletTocActivity.Companion.createIntent(context, TabletTocActivity.TocAction.OPEN_NOTIFICATIONS) : HomeCarouselActivity.createIntentForTarget(context, navFrom, new HomeCarouselActivity.LaunchTarget.TargetPageOne()));
    }

    public static void openLaunchScreen(Context context, String navFrom) {
        Intent intent = LaunchActivity.createStartIntent(context, navFrom);
        intent.setFlags(131072);
        intent.setFlags(67108864);
        context.startActivity(intent);
    }

    /**
     * The order of checks matters. An item that is a section with at least one link opens its
     * first link. A video opens the player. Anything else opens the detail screen, registered
     * first as a pending section when the user does not already have it, so the detail screen can
     * resolve the section id.
     */
    public static void openItemLink(Activity activity, FeedItem feedItem, String navFrom) {
        FeedItemCache.cacheItem(null, feedItem);
        if (feedItem.isSection() && feedItem.getSectionLinks() != null && feedItem.getSectionLinks().size() > 0) {
            SectionNavigator.fromSectionLink(feedItem.getSectionLinks().get(0)).open(activity, navFrom);
            return;
        }
        if (feedItem.isVideo()) {
            VideoPostUsage.openVideo(activity, null, null, null, feedItem, feedItem.getVideoUrl(), navFrom, true, false, null, null);
            return;
        }
        Section section = new Section(feedItem);
        if (FlipboardManager.getSharedInstance().getUser().getSectionById(section.getRemoteId()) == null) {
            FlipboardManager.getSharedInstance().getUser().addPendingSection(section);
        }
        activity.startActivity(buildDetailIntent(activity, feedItem.getId(), section.getRemoteId(), false, navFrom));
    }

    /**
     * The preview extra is set only when the input is not focused. Passing 0, 0 turns off the open
     * animation.
     */
    public static void openComments(Activity activity, Section section, FeedItem feedItem, String navFrom, boolean focusInput, boolean showPreview, String fromUser) {
        Intent intent = CommentsActivity.createIntent(activity, section, feedItem, navFrom, focusInput);
        if (fromUser != null) {
            intent.putExtra("from_user", fromUser);
        }
        if (showPreview && !focusInput) {
            intent.putExtra("show_preview", true);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void openUserFragment(Context context, String userId, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, context.getString(R.string.userPageTitle), 5, navFrom);
        intent.putExtra("extra_user_id", userId);
        context.startActivity(intent);
    }

    public static void openTitledFragment(Context context, String navFrom) {
        context.startActivity(GenericFragmentActivity.createIntent(context, context.getString(R.string.genericPageTitle), 15, navFrom));
    }

    public static void startItemActivityForResult(Activity activity, FeedItem feedItem, Section section, Intent intent, int requestCode) {
        startItemActivityWithOptions(activity, feedItem, section, intent, requestCode, null);
    }

    public static void startItemActivityWithOptions(Activity activity, FeedItem feedItem, Section section, Intent intent, int requestCode, Bundle options) {
        // The item is cached and marked viewed before the activity starts, so the launched screen
        // can find it in the cache.
        markItemViewed(feedItem, section);
        // The extra is only added for a FlipboardActivity that was not itself launched by the app;
        // other activities leave the intent unchanged.
        if ((activity instanceof FlipboardActivity) && !((FlipboardActivity) activity).launchedByFlipboard) {
            intent.putExtra("launched_by_flipboard_activity", false);
        }
        activity.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Opens a detail screen with no item id, kept across rotation, tagged "advertisement", with
     * the ad's id, its type and the URL to load; a null section leaves out the section id.
     */
    public static void openAdDetail(Context context, String url, Ad ad, Section section) {
        context.startActivity(buildDetailIntent(context, null, section != null ? section.getRemoteId() : null, true, "advertisement").putExtra("extra_referring_ad_id", ad.ad_id).putExtra("extra_referring_ad_type", AdTracker.getAdType(ad)).putExtra("detail_open_url", url));
    }

    /**
     * Slashes inside the section id are percent-encoded. Example: the signed-in user gets
     * "auth/flipboard/curator%2Flikes", while user "42" gets "flipboard/curator%2Flikes%2F42".
     */
    public static void openCuratorLikes(Context context, String userId, String navFrom) {
        String remoteId;
        if (FlipboardManager.getSharedInstance().getUser().uid.equals(userId)) {
            remoteId = "auth/flipboard/curator%2Flikes";
        } else {
            remoteId = "flipboard/curator%2Flikes%2F" + userId;
        }
        SectionNavigator.create(remoteId, null, context.getString(R.string.likesTitle), null, null).open(context, navFrom);
    }

    /**
     * The page is titled with the section's display title and receives the section's remote id.
     */
    public static void openSectionDetail(Context context, Section section, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, section.getDisplayTitle(), 10, navFrom);
        intent.putExtra("extra_section_id", section.getRemoteId());
        context.startActivity(intent);
    }
}
