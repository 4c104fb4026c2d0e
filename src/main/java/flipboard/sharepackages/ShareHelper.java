/*
 * Shares a feed item or section to the app named by an explicit intent component. share is the
 * entry point. It may render a card image to a JPEG exposed through a FileProvider, then wraps the
 * result in a SharePackage and shortens links on an io thread. It then builds the message text
 * and, on the main thread, routes to an SMS-style app, WhatsApp or a generic intent, and records a
 * usage event. Every stage mutates the same SharePackage in place, so later stages read the fields
 * earlier ones filled in. Nothing runs until the returned Observable is subscribed.
 */
package flipboard.sharepackages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FlipToast;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import flipboard.service.ConfigSettingsKt;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.BitmapUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import resources.R;
import app.usage.AdTracker;
import app.common.ViewUtils;
import app.common.StringUtils;
import views.ShareImageView;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class ShareHelper {
    /**
     * Inflates a share card view and emits a content Uri for a snapshot of it. The map is attached
     * before bind, and the drawing runs only when the view's ready events emit, using its measured
     * size at that moment. The facebook flag is only passed through to bind.
     */
    public static Observable<Uri> renderShareImage(final FlipboardActivity activity, final Section section, final FeedItem item, boolean facebook) {
        ShareImageView shareImageView = (ShareImageView) activity.getLayoutInflater().inflate(R.layout.layout_b_kiwi, null);
        Observable<Uri> uri = shareImageView.getReadyEvents()
                .map(new Function<ShareImageView, Uri>() {
                    @Override
                    public Uri apply(ShareImageView shareImageView) throws IOException {
                        // RGB_565 has no alpha channel and uses two bytes per pixel, which is
                        // enough for an opaque card saved as JPEG.
                        Bitmap bitmap = Bitmap.createBitmap(shareImageView.getMeasuredWidth(), shareImageView.getMeasuredHeight(), Bitmap.Config.RGB_565);
                        shareImageView.draw(new Canvas(bitmap));
                        Uri uri = ShareHelper.saveShareImage(bitmap, activity);
                        // The bitmap is recycled only after saveShareImage has written it to disk,
                        // so its pixels are no longer needed.
                        bitmap.recycle();
                        return uri;
                    }
                });
        shareImageView.bind(section, item, facebook);
        return uri;
    }

    /**
     * Picks a template by checking in order: public RSS section, Twitter section, public Facebook
     * section, section item, then plain item. The three section templates apply only when a short
     * section URL exists. An empty shortURL falls back to the item's source URL. For example, a
     * null shortSectionUrl on an article skips straight to the flipmag item templates.
     */
    static String buildShareMessage(FlipboardActivity flipboardActivity, Section section, FeedItem feedItem, String shortURL, String shortSectionUrl, boolean isFacebookMessengerSharingFlipmagItem) {
        if (TextUtils.isEmpty(shortURL)) {
            shortURL = feedItem.getSourceURL();
        }
        String originalURL = shortURL;
        // share passes whether an image was attached as the last argument, so when an image is
        // present the title is left out of the message.
        boolean hasTitle = !isFacebookMessengerSharingFlipmagItem && feedItem.getTitle() != null;
        // Make text
        if (shortSectionUrl != null && section.isRss() && !section.isPrivate()) {
            if (hasTitle) {
                return StringUtils.format(flipboardActivity.getString(R.string.share_section_rss_with_title), feedItem.getTitle(), originalURL, section.getTitle(), shortSectionUrl);
            } else {
                return StringUtils.format(flipboardActivity.getString(R.string.share_section_rss), originalURL, section.getTitle(), shortSectionUrl);
            }
        } else if (shortSectionUrl != null && section.isTwitter()) {
            if (hasTitle) {
                return StringUtils.format(flipboardActivity.getString(R.string.share_section_twitter_with_title), feedItem.getTitle(), originalURL, section.getTitle(), shortSectionUrl);
            } else {
                return StringUtils.format(flipboardActivity.getString(R.string.share_section_twitter), originalURL, section.getTitle(), shortSectionUrl);
            }
        } else if (shortSectionUrl != null && section.isFacebook() && !section.isPrivate()) {
            // Facebook
            if (hasTitle) {
                return StringUtils.format(flipboardActivity.getString(R.string.share_section_facebook_with_url), feedItem.getTitle(), originalURL, section.getTitle(), shortSectionUrl);
            } else {
                return StringUtils.format(flipboardActivity.getString(R.string.share_section_facebook), originalURL, section.getTitle(), shortSectionUrl);
            }
        } else if (feedItem.isSection()) {
            // Section items use the nested section's feed type when present, else the item's own
            // feed type. They get a plain-text header with an empty excerpt.
            return formatShareHeader(flipboardActivity, feedItem.getSection() != null ? feedItem.getSection().feedType : feedItem.getFeedType(),
                    feedItem.getTitle() != null ? feedItem.getTitle() : "",
                    "",
                    feedItem.getSourceURL(),
                    "\n");
        } else {
            if (hasTitle) {
                return StringUtils.format(flipboardActivity.getString(R.string.share_flipmag_item_title), feedItem.getTitle(), originalURL);
            } else {
                return StringUtils.format(flipboardActivity.getString(R.string.share_flipmag_item), originalURL);
            }
        }
    }

    /**
     * Builds optional header, title, excerpt and url, joined by newLine. Example: type "topic",
     * title "Cats", an empty excerpt, url "u" and "\n" give the topic header string, "\n\n",
     * "Cats\n", then "u". An unknown or empty type adds no header, and the url is always appended
     * last.
     */
    private static String formatShareHeader(Activity activity, String type, String title, String excerpt, String url, String newLine) {
        String output = "";
        int headerTextRes = 0;

        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "magazine":
                    headerTextRes = R.string.title_magazine;
                    break;
                case "profile":
                    headerTextRes = R.string.title_profile;
                    break;
                case "bundle":
                    headerTextRes = R.string.title_bundle;
                    break;
                case "topic":
                    headerTextRes = R.string.title_topic;
                    break;
                default:
                    break;
            }
        }

        // A resource id of 0 marks an unmatched type; in that case no header line is written.
        if (headerTextRes != 0) {
            output += activity.getString(headerTextRes) + newLine + newLine;
        }

        if (!TextUtils.isEmpty(title)) {
            output += title + newLine;
        }

        if (!TextUtils.isEmpty(excerpt)) {
            output += excerpt + newLine;
        }

        output += url;
        return output;
    }

    public static Observable<?> share(final FlipboardActivity activity, final Section section, final FeedItem item, Intent intent, final String navFrom, boolean promoted, UsageEvent.Filter filter) {
        // getComponent must be non-null here and in the later dispatch, so callers have to pass an
        // explicit component.
        String PACKAGE = intent.getComponent().getPackageName();
        // Get image if possible
        boolean isFacebookMessenger = !"com.facebook.orca".equals(PACKAGE);
        Observable<Uri> uriObservable;
        // An image is rendered only for flipmag items that have an available image; all other
        // items carry no attachment.
        if (item.getAvailableImage() != null && item.isFlipmagItem()) {
            uriObservable = ShareHelper.renderShareImage(activity, section, item, isFacebookMessenger);
        } else {
            // RxJava 3 does not allow null items, so Uri.EMPTY stands for "no image" and is turned
            // back into null below.
            uriObservable = Observable.just(Uri.EMPTY);
        }

        return uriObservable
                .map(new Function<Uri, SharePackage>() {
                    @Override
                    public SharePackage apply(Uri uri) {
                        SharePackage sp = new SharePackage();
                        sp.imageUri = uri == Uri.EMPTY ? null : uri;
                        sp.id = item.getIdString();
                        sp.sourceURL = item.getSourceURL();
                        return sp;
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(ShareHelper.shortenLinks(activity, section, item))
                .doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(SharePackage sp) {
                        // Build share message
                        boolean hasImage = sp.imageUri != null;
                        // sp.text is read only by the SMS and WhatsApp paths; populateShareIntent
                        // builds its own text from the item.
                        sp.text = ShareHelper.buildShareMessage(activity, section, item, sp.shortURL, sp.sectionUrl, hasImage);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(SharePackage sp) {
                        String target = intent.getComponent().getPackageName();
                        // Hangouts, MMS and Google Messages fall through to the same sendViaSms
                        // call, with target used as the explicit package.
                        switch (target) {
                            case "com.google.android.talk":
                                // share via google hangout
                            case "com.android.mms":
                                // share via sms
                            case "com.google.android.apps.messaging":
                                // share via google message
                                ShareHelper.sendViaSms(activity, sp, target);
                                break;
                            case "com.whatsapp":
                                // share via whatsapp
                                ShareHelper.sendViaWhatsApp(activity, sp);
                                break;
                            default:
                                ShareHelper.populateShareIntent(intent, sp, activity, item);
                                break;
                        }

                        // The event category is section or item, and the target package is
                        // recorded with it. For section items the section's remote id is stored in
                        // the method field.
                        UsageEvent shareUsage = AdTracker.createUsageEvent(item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, target, -1);

                        if (item.isSection() && item.getSection() != null) {
                            shareUsage.set(UsageEvent.CommonEventData.method, item.getSection().remoteid);
                        }
                        if (promoted) {
                            shareUsage.set(UsageEvent.CommonEventData.promoted, true);
                        }

                        shareUsage.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        if (filter != null) {
                            shareUsage.set(UsageEvent.CommonEventData.filter, filter);
                        }
                        // The event is submitted for every dispatch, including WhatsApp when the
                        // app is missing.
                        shareUsage.submit(true);
                    }
                });
    }

    /**
     * Asks the service for a section permalink using the section's id, title and largest image
     * URL, if any. The permalink is stored in sp.sectionUrl, and the same package instance is
     * returned.
     */
    static Observable<SharePackage> shortenSectionUrl(Section section, final SharePackage sp) {
        return FlipboardManager.getSharedInstance().getFlapClient().getService().shortenSection(section.getRemoteId(), section.getTitle(), section.getImage() != null ? section.getImage().getLargestAvailableUrl() : null, null, null)
                .subscribeOn(Schedulers.io())
                .map(new Function<ShortenSectionResponse, SharePackage>() {

                    @Override
                    public SharePackage apply(ShortenSectionResponse shortenSectionResponse) {
                        sp.sectionUrl = shortenSectionResponse.getPermalink();
                        return sp;
                    }
                });
    }

    /**
     * Non-section items request both a direct article link and a preview link, filling shortURL
     * and shortFlipboardPreviewUrl. Sections get a single short URL in shortURL. A failed request
     * surfaces as an error for the caller to handle.
     */
    static Observable<SharePackage> shortenItemUrl(final FlipboardActivity activity, final SharePackage sp, FeedItem item) {
        if (!item.isSection()) {
            return FlipboardManager.getSharedInstance().getFlapClient().shortenUrlWithBothLinks(activity, null, sp.sourceURL, item.getId()).map(new Function<ShortenURLMultipleLinkResponse, SharePackage>() {
                        @Override
                        public SharePackage apply(ShortenURLMultipleLinkResponse shortenURLResponse) {
                            sp.shortURL = shortenURLResponse.getArticleDirectLink();
                            sp.shortFlipboardPreviewUrl = shortenURLResponse.getArticlePreviewLink();

                            return sp;
                        }
                    });
        } else {
            return FlipboardManager.getSharedInstance().getFlapClient().shortenUrl(activity, null, sp.sourceURL, null).map(new Function<ShortenURLResponse, SharePackage>() {
                        @Override
                        public SharePackage apply(ShortenURLResponse shortenURLResponse) {
                            sp.shortURL = shortenURLResponse.result;
                            return sp;
                        }
                    });
        }
    }

    /**
     * Fills the given intent with subject, text and optional image, then starts it. Email clients
     * get HTML text; others get plain text. Uses the short URL when present and the item's source
     * URL otherwise.
     */
    static void populateShareIntent(Intent intent, SharePackage sp, FlipboardActivity activity, FeedItem item) {
        String url = sp.shortURL == null ? item.getSourceURL() : sp.shortURL;
        String flipboardUrl = sp.shortFlipboardPreviewUrl;
        String subject = null;
        String body = null;
        String referenceTitle = null;
        // Build intents
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Status items take their subject from the author and the service display name. A
        // social-style format is used only when that name is "twitter", compared
        // case-insensitively.
        if (item.isStatus()) {
            String shareLinkSource = activity.getString(R.string.share_source_url_format);
            String authorDisplayName = item.getAuthorDisplayName();
            String serviceId = FlipboardManager.getSharedInstance().getConfigService(item.getService()).displayName();
            if ("twitter".equalsIgnoreCase(serviceId)) {
                subject = StringUtils.format(shareLinkSource, activity.getString(R.string.share_social_item_format), authorDisplayName, serviceId);
            } else {
                subject = StringUtils.format(shareLinkSource, activity.getString(R.string.share_simple_item_format), authorDisplayName, serviceId);
            }
        } else {
            String itemTitle = item.getTitle();
            if (itemTitle == null) {
                itemTitle = "";
            }
            // referenceTitle is set only for non-status items. It is used later as the title in
            // section email headers.
            referenceTitle = itemTitle;
            if (item.isPost()) {
                subject = StringUtils.format("%s: %s", activity.getString(R.string.item_type_post), itemTitle);
            } else if (item.isVideo()) {
                subject = StringUtils.format("%s: %s", activity.getString(R.string.item_type_video), itemTitle);
            } else if (item.isImage()) {
                subject = StringUtils.format("%s: %s", activity.getString(R.string.item_type_image), itemTitle);
            } else if (item.isAlbum()) {
                subject = StringUtils.format("%s: %s", activity.getString(R.string.item_type_gallery), itemTitle);
            } else if (item.isAudio()) {
                subject = StringUtils.format("%s: %s", activity.getString(R.string.item_type_audio), itemTitle);
            } else if (item.isSection()) {
                // The magazine string is used as a format with the title, unlike the other types,
                // which are prefixed "Type: title". Items matching none of the types get no
                // subject.
                subject = StringUtils.format(activity.getString(R.string.item_type_magazine), itemTitle);
            }
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // Any component whose string form contains "mail" is treated as an email client.
        boolean isEmailClient = intent.getComponent().toString().toLowerCase(Locale.US).contains("mail");
        String text;
        if (isEmailClient) {
            text = item.getStrippedExcerptText();
            if (!TextUtils.isEmpty(text)) {
                intent.setType("text/html");
                // Each char with code 173 is removed before the length check so it doesn't count
                // toward the limit.
                text = text.replaceAll(String.valueOf((char) 173), "");
                // Long excerpts are cut to 297 characters plus "...", so a 350-character excerpt
                // becomes exactly 300.
                if (text.length() > 300) {
                    text = StringUtils.format("%s...", text.substring(0, 297));
                }
            } else {
                text = null;
            }
        } else {
            if (item.isStatus()) {
                text = item.getPlainText();
            } else {
                text = item.getTitle();
            }
            if (intent.getComponent().toString().toLowerCase(Locale.US).contains("samsung.android.messaging")) {
                // For this messaging app the title is dropped when the subject already contains
                // it, so the body then falls back to just the URL below.
                if (subject != null && text != null && text.equals(item.getTitle()) && subject.contains(text)) {
                    text = null;
                }
            }
            intent.setType("text/plain");
        }
        String feedType = (item.isSection() && item.getSection() != null) ? item.getSection().feedType : item.getFeedType();
        // With no text, email gets a section header or an HTML link, and other apps get the bare
        // URL.
        if (TextUtils.isEmpty(text)) {
            if (isEmailClient) {
                if (item.isSection()) {
                    text = formatShareHeader(activity, feedType, referenceTitle, item.getDescription(), url, "<br />");
                } else {
                    text = StringUtils.format("<a href=%s>%s</a>", url, url);
                }
            } else {
                text = url;
            }
        } else {
            // A link is appended only when the text contains no URL; text that already holds a
            // link is left unchanged.
            if (ViewUtils.getUrlsFromText(text, 0).isEmpty()) {
                if (isEmailClient) {
                    if (item.isSection()) {
                        text = formatShareHeader(activity, feedType, referenceTitle, item.getDescription(), url, "<br />");
                    } else {
                        // When the text has no link, non-section email gets the text, the direct
                        // link and the preview link, in that order. When flipboardUrl is null
                        // because shortening failed, the preview link is left out.
                        text = StringUtils.format("%s<br/><br/>%s<br/><a href=%s>%s</a>",
                                text, activity.getString(R.string.share_message_link), url, url);
                        if (flipboardUrl != null) {
                            text = StringUtils.format("%s<br/><br/>%s<br/><a href=%s>%s</a>",
                                    text, activity.getString(R.string.share_message_flipboard_preview), flipboardUrl, flipboardUrl);
                        }
                    }
                } else {
                    text = StringUtils.format("%s\n\n%s", text, url);
                }
            }
        }

        // Email text always ends with an app download line. The link depends on the item: a bundle
        // feed type, other sections, or plain items each use their own config setting.
        if (isEmailClient) {
            String appDownloadUrl;
            if ("bundle".equals(feedType)) {
                appDownloadUrl = ConfigSettingsKt.getConfigSetting().getAppDownloadUrlForSharePackage();
            } else {
                if (item.isSection()) {
                    appDownloadUrl = ConfigSettingsKt.getConfigSetting().getAppDownloadUrlForShareMagazine();
                } else {
                    appDownloadUrl = ConfigSettingsKt.getConfigSetting().getAppDownloadUrlForShareItem();
                }
            }
            text = StringUtils.format("%s<br/><br/>%s", text, StringUtils.format(activity.getString(R.string.share_message_tablet), appDownloadUrl) + "<br />" + appDownloadUrl);
            // The assembled HTML is converted to styled text before it goes into the intent.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
            if (sp.imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, sp.imageUri);
                // An attached image overrides the earlier text/html type.
                intent.setType("image/jpeg");
            }
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        activity.startActivity(intent);
    }

    /**
     * Sends sp.text under both the "sms_body" key and EXTRA_TEXT, and attaches the image when
     * present. A null target leaves the package unset.
     */
    static void sendViaSms(Activity activity, SharePackage sp, String target) {
        Intent smsIntent = new Intent(Intent.ACTION_SEND);
        if (target != null) {
            smsIntent.setPackage(target);
        }
        smsIntent.putExtra("sms_body", sp.text);
        smsIntent.putExtra(Intent.EXTRA_TEXT, sp.text);
        if (sp.imageUri != null) {
            smsIntent.putExtra(Intent.EXTRA_STREAM, sp.imageUri);
            smsIntent.setType("image/jpeg");
        } else {
            smsIntent.setType("text/plain");
        }

        // The read grant lets the receiving app open the FileProvider Uri of the attached image.
        smsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(smsIntent);
    }

    static void sendViaWhatsApp(Activity activity, SharePackage sp) {
        Intent whatsappIntent = new Intent();
        whatsappIntent.setAction(Intent.ACTION_SEND);
        whatsappIntent.setPackage("com.whatsapp");
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, sp.text);
        if (sp.imageUri != null) {
            whatsappIntent.putExtra(Intent.EXTRA_STREAM, sp.imageUri);
            whatsappIntent.setType("image/jpeg");
        } else {
            whatsappIntent.setType("text/plain");
        }

        whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Only this path catches a missing target app; the SMS and generic paths let
        // ActivityNotFoundException propagate.
        try {
            activity.startActivity(whatsappIntent);
        } catch (android.content.ActivityNotFoundException e) {
            new FlipToast(activity, "WhatsApp is not installed.").show();
        }
    }

    /**
     * Returns the flatMap step that fills the package's short links. Each request falls back to
     * the unchanged package on error, so a failed shortening never fails the share.
     */
    public static Function<SharePackage, Observable<SharePackage>> shortenLinks(final FlipboardActivity activity, final Section section, final FeedItem item) {
        return new Function<SharePackage, Observable<SharePackage>>() {
            @Override
            public Observable<SharePackage> apply(final SharePackage sp) {
                Function<Throwable, SharePackage> throwableSharePackageFunction = new Function<Throwable, SharePackage>() {
                    @Override
                    public SharePackage apply(Throwable throwable) {
                        return sp;
                    }
                };
                if (item.isSection()) {
                    // Section items skip shortening and use their source URL as the short URL.
                    sp.shortURL = sp.sourceURL;
                    return Observable.just(sp);
                }
                if (section == null) {
                    return shortenItemUrl(activity, sp, item).onErrorReturn(throwableSharePackageFunction);
                } else {
                    // Both the section and the item shortening requests update the same package
                    // object. Both are started and awaited, and only one result is passed on.
                    return Observable.merge(shortenSectionUrl(section, sp).onErrorReturn(throwableSharePackageFunction),
                            shortenItemUrl(activity, sp, item).onErrorReturn(throwableSharePackageFunction)
                    ).takeLast(1);
                }
            }
        };
    }

    /**
     * Writes the bitmap into the "share_images" folder under a name built from the current time in
     * milliseconds. It then returns a FileProvider content Uri for that file. A null bitmap, or a
     * file that could not be created, yields null. Write errors propagate as IOException.
     */
    static Uri saveShareImage(Bitmap bitmap, Activity activity) throws IOException {
        if (bitmap == null) {
            return null;
        }

        // Save to share_images folder
        Uri uri = null;
        File tempSharedImageFile = ViewUtils.createFile(activity, "share_images", System.currentTimeMillis() + ".jpg");
        if (tempSharedImageFile != null) {
            BitmapUtil.saveToFile(bitmap, tempSharedImageFile);

            uri = FileProvider.getUriForFile(activity, activity.getResources().getString(R.string.file_provider_authority), tempSharedImageFile);
        }
        return uri;
    }
}
