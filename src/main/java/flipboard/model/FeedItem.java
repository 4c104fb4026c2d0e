/*
 * Holds one feed item as it is decoded from the server's JSON, together with the state the client
 * adds while the item is shown. The type checks compare the type string with ValidItem constants,
 * or look at which ad fields are filled. The derived getters choose among fallbacks, such as
 * image, then inline image, then poster, and follow refersTo links to the item whose content is
 * actually displayed. The transient fields hold commentary counts, which are created lazily and
 * carry an expiry time, along with a read flag, the live ad objects and a list of observers.
 * setActivity, setNewCommentary, setLiked and setShared change the counts and then tell every
 * registered observer.
 */
package flipboard.model;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import flipboard.model.ads.AdSize;
import flipboard.service.AdManager3;
import flipboard.service.User2;
import notifications.NotificationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import base.Subscription;

/**
 * One item of a feed as the server sends it: an article, a status, an image, a video, a section
 * link, a group of items, an ad, or one of the markers a feed carries (sidebar, end of stream).
 * Fields carry the JSON names; the type checks and the "primary" and "available" getters are
 * derived from them.
 */
public class FeedItem extends Subscription {

    /**
     * Told when the likes, comments or shares of an item change.
     */
    public interface CommentaryChangedObserver {
        /**
         * Runs on the thread that changed the counts, after the new values are stored, so an
         * observer reading getCommentary() sees the updated numbers.
         */
        void onCommentaryChanged(FeedItem item);
    }

    /**
     * Why an item is in the feed ("Promoted", "Because you follow ..."), as shown above it.
     */
    public static class Reason extends Subscription {
        public String text;
        public List<FeedSectionLink> sectionLinks;

        public String getText() {
            return text;
        }
    }

    /**
     * The article behind an item, as the reader loads it.
     */
    public static class Article extends Subscription {
        public String url;
    }

    public String id;
    public String type;
    public String service;
    public String feedType;
    public String remoteid;
    public String sectionID;
    public String userid;
    public String groupId;
    public String groupType;
    public String sidebarType;
    public String contentService;

    public String title;
    public String text;
    public String description;
    public String excerptText;
    public String strippedExcerptText;
    public String strippedTitle;
    public String plainText;
    public String caption;
    public String subtitle;
    public String captionText;
    public String noItemsText;
    public String artist;
    public String postedBy;
    public String callToActionText;
    public String message;
    public String action;
    public String sponsoredBy;
    public String cta_text;
    public String advertiserName;
    public String presentedBy;
    public String imageAttribution;
    public String itemPrice;
    public String verifiedType;
    public String language;
    public String contentQuality;
    public Reason reasonSimple;
    public Reason reason;
    public Article article;

    public String sourceURL;
    public String sourceAMPURL;
    public String sourceMagazineURL;
    public String sourceDomain;
    public String h264URL;
    public String videoSiteURL;
    public String videoClipURL;
    public String videoService;
    public String customizerVideoUrl;
    public String audioURL;
    public String imageUrl;
    public String referUrl;
    public String sponsoredItemLogoImageUrlLightMode;
    public String sponsoredItemLogoImageUrlDarkMode;
    public List<String> urls;

    /** Seconds since the epoch. */
    public long dateCreated;
    /** Milliseconds; 0 when unknown. */
    public long duration;
    public int positionInFeed;
    /** The media size of a video, in pixels; 0 when unknown. */
    public int width;
    public int height;
    public int followers;
    public int nsfw;
    /**
     * Starts at -1, so an item whose JSON leaves this out can be told apart from one that sends 0.
     */
    public int noItemStatus = -1;

    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public Image authorImage;
    public FeedSectionLink authorSectionLink;

    public Image image;
    public Image inlineImage;
    public Image posterImage;
    public Image albumArtImage;
    public Image coverImage;

    public List<FeedItem> items;
    public List<FeedItem> inlineItems;
    public List<FeedItem> referredByItems;
    public List<FeedItem> similarItems;
    public List<FeedItem> crossPosts;
    public FeedItem refersTo;
    /** The item a section cover shows as its lead. */
    public FeedItem mainItem;
    /** The group this item was shown in; set on the client. */
    public transient FeedItem parentGroup;

    public FeedSection section;
    public List<FeedSectionLink> sectionLinks;
    public FeedSectionLink detailSectionLink;
    public FeedSectionLink moreStoriesSectionLink;
    public FeedSectionLink moreStoriesUserSectionLink;
    public FeedSectionLink topicSectionLink;
    public FeedSectionLink magazineSectionLink;
    public FeedSectionLink communitySectionLink;
    public FeedSectionLink optOutSectionLink;
    /**
     * These lists start empty rather than null, so callers can iterate them when the JSON leaves
     * them out, unless the JSON sends an explicit null.
     */
    public List<FeedSectionLink> relatedTopics = Collections.emptyList();
    public List<String> relatedTopicTags = Collections.emptyList();
    public String sectionIdToReportWhenFlagged;
    public String itemActivityId;
    public String feedItemSocialId;
    public Invite invite;
    public UserServices user;
    public NotificationType notificationType;
    /** For a notification: whether it stands for several grouped events, and the link it opens. */
    public boolean grouped;
    public String actionURL;
    public Map<String, Object> additionalUsage;

    public boolean canReply;
    public boolean canRead;
    /**
     * Both start true, so sharing and saving are allowed unless the server turns them off.
     */
    public boolean canShareLink = true;
    public boolean canSaveImage = true;
    public boolean canFetchCommentary;
    public boolean paywall;
    public boolean meteringEnabled;
    public boolean sponsored;
    public boolean preselected;
    public boolean isStoryboardSection;
    public boolean hideCaptionInAttribution;
    public boolean isHideCaretIcon;
    public boolean neverLoadMore;
    public boolean eos;
    public boolean adPreRollOk;
    public boolean _private;
    public boolean isMultiPage;
    /** For a multi-page item, the number of carousel pages it spans. */
    public int multiPageSpan;
    public boolean isDiscoMod;
    public boolean isRateMe;
    public boolean isRoundUp;
    public boolean isSponsoredByBrand;
    public String sponsorUrl;
    public boolean sponsoredUrlClickout;
    /** Where the client inserted this item in its feed (a page box, a carousel). */
    public transient int itemInsertIndex;

    public Ad flintAd;
    public String clickValue;
    public List<String> clickTrackingUrls;
    public String impressionValue;
    public AdMetricValues metricValues;
    public Vast vast;
    public Ad.VideoInfo videoInfo;
    public AdSize size;
    public String dfp_unit_id;
    public List<DfpAdSize> dfp_ad_sizes;
    public Map<String, String> kvs;
    public AdHints adhints;
    public String partnerID;
    public String vastCDNKey;
    public String articlePartnerID;
    public String script;
    public String backgroundColor;
    public String textColor;
    public List<String> brandSafetyTags = Collections.emptyList();
    public List<String> brandSafetyKeywords = Collections.emptyList();
    public List<String> brandSafetyAdjacentTopics = Collections.emptyList();
    public boolean brandSafetyAd;
    /**
     * Gson skips transient fields, so these ad objects live only in memory and are never written
     * or read as JSON.
     */
    public transient AdManager3.AdSlot adHolder;
    public transient NativeCustomFormatAd dfpNativeCustomTemplateAd;
    public transient NativeAd dfpUnifiedNativeAd;

    public FeedItemCustomizer customizer;
    public List<OverlayCustomizations> overlayCustomizations;
    public FeedItemRenderHints groupRenderHints;

    /**
     * Created on first use by getCommentary; replaced whole by setActivity.
     */
    private transient CommentaryResult.Item commentary;
    /** When the activity in commentary goes stale, in milliseconds. */
    private transient long activityExpiresAt;
    /** Whether the user likes the item, as the feed tells it. */
    @com.google.gson.annotations.SerializedName("isLiked")
    private boolean liked;
    /**
     * Kept on the client only; nothing here sets it apart from setRead.
     */
    private transient boolean read;
    /**
     * Created on the first addObserver call; every access is synchronized on this item.
     */
    private transient List<CommentaryChangedObserver> observers;

    public FeedItem() {
    }

    public FeedItem(String type) {
        // Only the type is set; every other field keeps its default until it is assigned.
        this.type = type;
    }

    // ---- type checks

    public boolean isType(String type) {
        // The argument must not be null, because it is the receiver of equals; a null item type
        // simply gives false.
        return type.equals(this.type);
    }

    public boolean isSection() {
        // Both the section type and the feed type count as a section.
        return isType(ValidItem.TYPE_SECTION) || isType(ValidItem.TYPE_FEED);
    }

    public boolean isVideo() {
        return isType(ValidItem.TYPE_VIDEO);
    }

    public boolean isImage() {
        return isType(ValidItem.TYPE_IMAGE);
    }

    public boolean isStatus() {
        return isType(ValidItem.TYPE_STATUS);
    }

    public boolean isPost() {
        return isType(ValidItem.TYPE_POST);
    }

    public boolean isAlbum() {
        return isType(ValidItem.TYPE_ALBUM);
    }

    public boolean isAudio() {
        return isType(ValidItem.TYPE_AUDIO);
    }

    public boolean isGroup() {
        return isType(ValidItem.TYPE_GROUP);
    }

    public boolean isActivityItem() {
        return isType(ValidItem.TYPE_ACTIVITY);
    }

    public boolean isSectionCover() {
        return isType(ValidItem.TYPE_SECTION_COVER);
    }

    public boolean isSidebar() {
        // Compared with a literal string rather than a ValidItem constant.
        return isType("sidebar");
    }

    public boolean isNativeAd() {
        return isType(ValidItem.TYPE_NATIVE_AD);
    }

    public boolean isNativeAdx() {
        return isType(ValidItem.TYPE_NATIVE_ADX);
    }

    public boolean isMraidAd() {
        return isType(ValidItem.TYPE_MRAID);
    }

    public boolean isMraidAdx() {
        return isType(ValidItem.TYPE_MRAID_ADX);
    }

    public boolean isPromotedAction() {
        return isType(ValidItem.TYPE_PROMOTED_ACTION);
    }

    public boolean isDfpRedirect() {
        return isType(ValidItem.TYPE_DFP_REDIRECT);
    }

    public boolean isVast() {
        // Depends on whether a VAST payload is present, not on the type string.
        return vast != null;
    }

    public boolean isVideoAd() {
        // Either the promoted-video type, or an item of video type that also carries a flint ad.
        return isType(ValidItem.TYPE_PROMOTED_VIDEO) || (flintAd != null && isVideo());
    }

    /** A full-page MRAID ad: one whose size is the 1x1 marker of a full-bleed creative. */
    public boolean isMraidFullBleed() {
        return (isMraidAd() || isMraidAdx()) && size != null && size.getWidth() == 1 && size.getHeight() == 1;
    }

    public boolean isAdWithWebView() {
        // Covers both MRAID types and any item that has a VAST payload.
        return isMraidAd() || isMraidAdx() || isVast();
    }

    public boolean isStoryBoard() {
        // A group counts as a storyboard only when groupType matches exactly; a null groupType
        // gives false.
        return isGroup() && "storyboard".equals(groupType);
    }

    public boolean isSponsoredStoryboard() {
        // Needs the storyboard flag together with either a flint ad or the sponsored flag.
        return isStoryboardSection && (flintAd != null || sponsored);
    }

    public boolean isFlipmagItem() {
        return sourceMagazineURL != null;
    }

    public boolean isAMP() {
        return sourceAMPURL != null;
    }

    public boolean isGoogleReaderItem() {
        return "googlereader".equals(service);
    }

    public boolean isAttributionYouTube() {
        return "youtube".equals(service);
    }

    public boolean isDfpCustomTemplateAd() {
        return dfpNativeCustomTemplateAd != null;
    }

    public boolean isAttributionTweet() {
        // Needs both the twitter service and the status type; a twitter image or link item gives
        // false.
        return "twitter".equals(service) && isStatus();
    }

    public boolean isRetweetText() {
        // The check is case-sensitive and looks only at the start of the text, so "rt @x" or "text
        // RT @x" gives false.
        return text != null && text.startsWith("RT @");
    }

    public boolean isAuthor(User2 user) {
        // False when either the user or this item's userid is missing, so an item with no author
        // never matches.
        return user != null && userid != null && userid.equals(user.uid);
    }

    /** Lets a list adapter tell items apart by id and see when one's content changed. */
    public static final androidx.recyclerview.widget.DiffUtil.ItemCallback<FeedItem> diffUtilItemCallback =
            new androidx.recyclerview.widget.DiffUtil.ItemCallback<FeedItem>() {
                @Override
                public boolean areItemsTheSame(FeedItem oldItem, FeedItem newItem) {
                    // Uses Objects.equals, so two items that both have null ids count as the same
                    // item.
                    return java.util.Objects.equals(oldItem.id, newItem.id);
                }

                @Override
                public boolean areContentsTheSame(FeedItem oldItem, FeedItem newItem) {
                    // Delegates to equals, so whatever equality the class supplies decides whether
                    // a row is redrawn.
                    return oldItem.equals(newItem);
                }
            };

    // ---- derived content

    public String getIdString() {
        return id;
    }

    /**
     * The item whose content this one shows: an activity or a native-ad wrapper stands for the item
     * it refers to.
     */
    public FeedItem getPrimaryItem() {
        // Recurses through refersTo as long as the current item is an activity or a native ad. For
        // example, an activity that refers to a native ad, which in turn refers to a status,
        // resolves to the status. Any other type stops the walk at itself, even when refersTo is
        // set.
        if (refersTo != null && (isActivityItem() || isNativeAd())) {
            return refersTo.getPrimaryItem();
        }
        return this;
    }

    /** The first post of a chain of reposts (a retweet refers to the status it repeats). */
    public FeedItem findOriginal() {
        FeedItem original = this;
        // Follows refersTo only while the next item is a status. For a status referring to status
        // A, which refers to status B, which refers to an article, the result is B.
        while (original.refersTo != null && original.refersTo.isStatus()) {
            original = original.refersTo;
        }
        return original;
    }

    public Image getAvailableImage() {
        // Tries image first, then inlineImage, then posterImage; returns null only when all three
        // are null.
        if (image != null) {
            return image;
        }
        if (inlineImage != null) {
            return inlineImage;
        }
        return posterImage;
    }

    /** Up to max images that can be cropped to fit a tile: this item's image, then inline images. */
    public List<Image> getCroppableImages(int max) {
        // The available image always takes the first slot when there is one, so inline images fill
        // only the remaining max-1 slots.
        List<Image> images = new ArrayList<>();
        Image available = getAvailableImage();
        if (available != null) {
            images.add(available);
        }
        if (inlineItems != null) {
            for (FeedItem inline : inlineItems) {
                if (images.size() >= max) {
                    break;
                }
                // Skips inline images that are already in the list, so an inline copy of the main
                // image does not take up a second slot.
                if (inline.isImage() && inline.image != null && !images.contains(inline.image)) {
                    images.add(inline.image);
                }
            }
        }
        // The list can exceed max only when it holds just the main image and max is 0; in that
        // case it is cut to an empty view.
        return images.size() > max ? images.subList(0, max) : images;
    }

    public int getImageCount() {
        // Counts the available image plus every inline item of image type, including any whose
        // image is null or repeats the main one, so the result can be larger than
        // getCroppableImages returns.
        int count = getAvailableImage() != null ? 1 : 0;
        if (inlineItems != null) {
            for (FeedItem inline : inlineItems) {
                if (inline.isImage()) {
                    count++;
                }
            }
        }
        return count;
    }

    public String getLargestUrl() {
        Image available = getAvailableImage();
        // Uses the same image fallback order as getAvailableImage.
        return available != null ? available.getLargestAvailableUrl() : null;
    }

    /**
     * Whether the item's image may fill an area of areaWidth by areaHeight (shares of the screen)
     * to its edges: it allows it and is at least half the area's size in pixels.
     */
    public boolean canShowFullBleedImage(float areaWidth, float areaHeight) {
        Image available = getAvailableImage();
        // Reads the metrics of the whole system screen, not those of a particular window.
        android.util.DisplayMetrics metrics = android.content.res.Resources.getSystem().getDisplayMetrics();
        // Each original dimension must reach half of the area in pixels. For example, on a
        // 1080x1920 screen with areaWidth 1 and areaHeight 0.5, the image needs a width of at
        // least 540 and a height of at least 480.
        return available != null && available.canShowFullBleed() && available.getOriginal_width() >= metrics.widthPixels * areaWidth / 2 && available.getOriginal_height() >= metrics.heightPixels * areaHeight / 2;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getVideoUrl() {
        // Prefers the direct h264 URL, then the video site URL, and falls back to the article's
        // source URL.
        if (h264URL != null) {
            return h264URL;
        }
        return videoSiteURL != null ? videoSiteURL : sourceURL;
    }

    public String getSourceUrl() {
        return sourceURL;
    }

    public String getAmpUrl() {
        return sourceAMPURL;
    }

    /** The first inline video that plays from a direct h264 URL. */
    public FeedItem getInlineH264VideoItem() {
        if (inlineItems != null) {
            for (FeedItem inline : inlineItems) {
                if (inline.isVideo() && inline.h264URL != null) {
                    return inline;
                }
            }
        }
        return null;
    }

    public FeedItem getInlineH264OrYoutubeVideoItem() {
        FeedItem h264 = getInlineH264VideoItem();
        // An h264 video always wins over a YouTube one; when there are no inline items, h264 is
        // null and is returned as it is.
        if (h264 != null || inlineItems == null) {
            return h264;
        }
        for (FeedItem inline : inlineItems) {
            if (inline.isVideo() && "youtube".equals(inline.videoService)) {
                return inline;
            }
        }
        return null;
    }

    public CustomizationsRenderHints getItemRenderHints() {
        // Null unless both the customizer and its customizations are present.
        return customizer != null && customizer.getCustomizations() != null ? customizer.getCustomizations().getItemRenderHints() : null;
    }

    public AdMetricValues getAdMetricValues() {
        // Prefers this item's own metric values and falls back to those of its flint ad.
        if (metricValues != null) {
            return metricValues;
        }
        return flintAd != null ? flintAd.metric_values : null;
    }

    public Vast getVAST() {
        return vast;
    }

    public MediaContent getDfpMediaContent() {
        return dfpUnifiedNativeAd != null ? dfpUnifiedNativeAd.getMediaContent() : null;
    }

    public Map<String, Object> findAdditionalUsage() {
        // Never returns null, so callers can look up keys directly.
        return additionalUsage != null ? additionalUsage : Collections.<String, Object>emptyMap();
    }

    /** A status that comments on this item, shown as its caption. */
    public FeedItem getCaptionItem() {
        // Only the first referred-by item is considered, and only when it is a status; a status
        // later in the list is ignored.
        if (referredByItems != null && !referredByItems.isEmpty() && referredByItems.get(0).isStatus()) {
            return referredByItems.get(0);
        }
        return null;
    }

    public boolean hasReason() {
        // An empty reason text counts the same as a missing one.
        return reason != null && reason.text != null && !reason.text.isEmpty();
    }

    public boolean hasReferredByItems() {
        return referredByItems != null && !referredByItems.isEmpty();
    }

    public boolean hasItemActionBarAttribution() {
        // Asks the primary item, so an activity or ad wrapper reports the social context of the
        // content it shows.
        return getPrimaryItem().hasSocialContext();
    }

    public String getContentTitle() {
        // Goes one level through refersTo only, unlike getPrimaryItem, which follows the whole
        // chain and only for activities and native ads.
        return refersTo != null ? refersTo.title : title;
    }

    public Image getContentImage() {
        return refersTo != null ? refersTo.getAvailableImage() : getAvailableImage();
    }

    public boolean canShareUrl() {
        // The flag is read from this item, but the URL is taken from the primary item.
        return canShareLink && getPrimaryItem().sourceURL != null;
    }

    // ---- social context

    public boolean hasSocialContext() {
        return feedItemSocialId != null;
    }

    public String socialServiceName() {
        if (!hasSocialContext()) {
            return null;
        }
        // Defaults to "flipboard" when an item that has social context names no service.
        return service != null ? service : "flipboard";
    }

    /** The item a Flipboard like goes to; null when the item can't be liked on Flipboard. */
    public FeedItem getItemForFlipboardLike() {
        FeedItem primary = getPrimaryItem();
        // The like goes to the primary item, so liking a wrapper likes the content behind it.
        return primary.hasSocialContext() ? primary : null;
    }

    public CommentaryResult.Item getCommentary() {
        if (commentary == null) {
            // Creating the empty commentary here leaves activityExpiresAt at 0, so
            // shouldFetchActivity still returns true afterwards.
            commentary = CommentaryResult.Item.make();
        }
        return commentary;
    }

    /** True when the item has no activity yet or what it has is stale. */
    public boolean shouldFetchActivity(long now) {
        // now has to be in the same milliseconds scale as activityExpiresAt; an expiry of 0 always
        // counts as stale.
        return commentary == null || now >= activityExpiresAt;
    }

    /** Only items with an activity id have likes, comments and shares to fetch. */
    public boolean canFetchActivity() {
        // Separate from shouldFetchActivity: this tells whether fetching is possible at all, the
        // other whether it is needed now.
        return itemActivityId != null;
    }

    public void setActivity(CommentaryResult.Item activity, long expiresAt) {
        // Stores the counts and the expiry together before notifying, so observers never see new
        // counts with the old expiry.
        commentary = activity;
        activityExpiresAt = expiresAt;
        notifyCommentaryChanged();
    }

    public int getCommentCount() {
        return getCommentary().commentCount;
    }

    public void setNewCommentary(CommentaryResult.Item newCommentary) {
        // ttl is read as seconds and turned into a wall-clock expiry in milliseconds; for example,
        // a ttl of 60 gives an expiry 60000 ms after the call.
        setActivity(newCommentary, System.currentTimeMillis() + newCommentary.ttl * 1000L);
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        // Counts and observers change only when the state flips, so setting the same value twice
        // changes nothing.
        if (this.liked != liked) {
            this.liked = liked;
            CommentaryResult.Item counts = getCommentary();
            // Clamped at 0, so unliking an item whose fetched like count is already 0 leaves it at
            // 0.
            counts.likeCount = Math.max(0, counts.likeCount + (liked ? 1 : -1));
            notifyCommentaryChanged();
        }
    }

    public void setShared() {
        // Each call adds one share to the local count, with no check for repeats.
        getCommentary().shareCount++;
        notifyCommentaryChanged();
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        // Observers are not told about this change; only commentary changes notify them.
        this.read = read;
    }

    public synchronized void addObserver(CommentaryChangedObserver observer) {
        // Duplicates are rejected with contains, which uses equals on the observer.
        if (observers == null) {
            observers = new ArrayList<>();
        }
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void removeObserver(CommentaryChangedObserver observer) {
        if (observers != null) {
            observers.remove(observer);
        }
    }

    private void notifyCommentaryChanged() {
        List<CommentaryChangedObserver> current;
        // Copies the list under the lock, so the callbacks run without holding it and an observer
        // can add or remove observers from inside its callback.
        synchronized (this) {
            if (observers == null) {
                return;
            }
            current = new ArrayList<>(observers);
        }
        for (CommentaryChangedObserver observer : current) {
            observer.onCommentaryChanged(this);
        }
    }

    public int getHashCode() {
        return hashCode();
    }

    // ---- accessors the callers use by name

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getService() {
        return service;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getSectionID() {
        return sectionID;
    }

    public String getUserid() {
        return userid;
    }

    public String getContentService() {
        // Falls back to the service when no separate content service is sent.
        return contentService != null ? contentService : service;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStrippedExcerptText() {
        return strippedExcerptText;
    }

    public String getStrippedTitle() {
        return strippedTitle;
    }

    public String getPlainText() {
        return plainText;
    }

    public String getCaption() {
        return caption;
    }

    public String getCta_text() {
        // Prefers the snake_case field and falls back to callToActionText.
        return cta_text != null ? cta_text : callToActionText;
    }

    public String getImageAttribution() {
        return imageAttribution;
    }

    public String getLanguage() {
        return language;
    }

    public Reason getReason() {
        return reason;
    }

    public Article getArticle() {
        return article;
    }

    public String getH264URL() {
        return h264URL;
    }

    public String getVideoClipURL() {
        return videoClipURL;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    public String getSourceAMPURL() {
        return sourceAMPURL;
    }

    public String getSourceMagazineURL() {
        return sourceMagazineURL;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    public String getReferUrl() {
        return referUrl;
    }

    public List<String> getUrls() {
        return urls;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public void setAuthorImage(Image authorImage) {
        this.authorImage = authorImage;
    }

    public FeedSectionLink getAuthorSectionLink() {
        return authorSectionLink;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
    }

    public FeedItem getRefersTo() {
        return refersTo;
    }

    public void setRefersTo(FeedItem refersTo) {
        this.refersTo = refersTo;
    }

    public FeedItem getParentGroup() {
        // Set on the client and not serialized, so this is null for any item that was not shown
        // inside a group.
        return parentGroup;
    }

    public FeedSection getSection() {
        return section;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }

    public FeedSectionLink getMoreStoriesSectionLink() {
        return moreStoriesSectionLink;
    }

    public FeedSectionLink getTopicSectionLink() {
        return topicSectionLink;
    }

    public String getFeedItemSocialId() {
        return feedItemSocialId;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public boolean getCanRead() {
        return canRead;
    }

    public boolean getCanReply() {
        return canReply;
    }

    public boolean getPaywall() {
        return paywall;
    }

    public boolean getMeteringEnabled() {
        return meteringEnabled;
    }

    public boolean getSponsored() {
        return sponsored;
    }

    public Ad getFlintAd() {
        return flintAd;
    }

    public String getClickValue() {
        return clickValue;
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public AdMetricValues getMetricValues() {
        return metricValues;
    }

    public long getDuration() {
        return duration;
    }

    public String getAction() {
        return action;
    }

    public Ad.VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public AdSize getSize() {
        return size;
    }

    public void setSize(AdSize size) {
        this.size = size;
    }

    public String getDfp_unit_id() {
        return dfp_unit_id;
    }

    public void setDfp_unit_id(String dfp_unit_id) {
        this.dfp_unit_id = dfp_unit_id;
    }

    public List<DfpAdSize> getDfp_ad_sizes() {
        return dfp_ad_sizes;
    }

    public void setDfp_ad_sizes(List<DfpAdSize> dfp_ad_sizes) {
        this.dfp_ad_sizes = dfp_ad_sizes;
    }

    public String getPartnerID() {
        return partnerID;
    }

    public String getArticlePartnerID() {
        return articlePartnerID;
    }

    public String getScript() {
        return script;
    }

    public List<String> getBrandSafetyTags() {
        return brandSafetyTags;
    }

    public List<String> getBrandSafetyKeywords() {
        return brandSafetyKeywords;
    }

    public List<String> getBrandSafetyAdjacentTopics() {
        return brandSafetyAdjacentTopics;
    }

    public boolean isBrandSafetyAd() {
        return brandSafetyAd;
    }

    public void setBrandSafetyAd(boolean brandSafetyAd) {
        this.brandSafetyAd = brandSafetyAd;
    }

    public void setAdHolder(AdManager3.AdSlot adHolder) {
        this.adHolder = adHolder;
    }

    public NativeCustomFormatAd getDfpNativeCustomTemplateAd() {
        return dfpNativeCustomTemplateAd;
    }

    public void setDfpNativeCustomTemplateAd(NativeCustomFormatAd ad) {
        this.dfpNativeCustomTemplateAd = ad;
    }

    public NativeAd getDfpUnifiedNativeAd() {
        return dfpUnifiedNativeAd;
    }

    public void setDfpUnifiedNativeAd(NativeAd ad) {
        this.dfpUnifiedNativeAd = ad;
    }

    public List<OverlayCustomizations> getOverlayCustomizations() {
        return overlayCustomizations;
    }

    public void setGroupRenderHints(FeedItemRenderHints groupRenderHints) {
        this.groupRenderHints = groupRenderHints;
    }
}
