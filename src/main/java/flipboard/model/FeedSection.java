/*
 * Carries a section's description as public mutable fields with no behavior; callers read and
 * assign them directly. Unset references stay null, and the ints and booleans start at 0 and
 * false.
 */
package flipboard.model;

import java.util.List;

import base.Subscription;

/**
 * The section a feed (or a section item) belongs to, as the server describes it: what the
 * section's header shows and what the user may do with it.
 */
public class FeedSection extends Subscription {
    public String remoteid;
    public String socialId;
    public String feedType;
    public String title;
    public String description;
    public String service;
    public String userid;
    public String boardId;
    /**
     * A String here, whereas TocSection.todayFeed is a boolean.
     */
    public String todayFeed;
    public String favoriteKey;
    public String referringSectionId;
    public String adId;
    public String adType;
    public String verifiedType;
    public String sourceURL;
    public String contentService;
    public String partnerId;
    public String ecommerceCheckoutURL;
    public String campaignTarget;
    public String magazineTarget;
    public String magazineVisibility;
    public String joinTarget;
    public String noContentDisplayStyle;
    public FeedItem.Reason reasonSimple;
    public FeedItem.Reason reason;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public Image authorImage;
    public Image image;
    public Image tileImage;
    public Image brick;
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public Image mastheadAvatarImageLight;
    public int followers;
    public int proximityRank;
    /**
     * Named with a leading underscore because private is a Java keyword.
     */
    public boolean _private;
    public boolean enumerated;
    public boolean isBlockingAuthor;
    public boolean magazineContributorsCanInviteOthers;
    public boolean canAddToFlipboard;
    public boolean canShare;
    public boolean isMember;
    public boolean sponsoredAuthor;
    public boolean videoIcon;
    public boolean dynamicFeed;
    public AdHints adhints;
    /**
     * Uses the same link type as items' section links, so Magazine's FeedSectionLink constructor
     * can take it.
     */
    public FeedSectionLink profileSectionLink;
    /**
     * Has no initializer, unlike TocSection.subsections, so it is null until assigned; check it
     * before iterating.
     */
    public List<TopicInfo> subsections;
}
