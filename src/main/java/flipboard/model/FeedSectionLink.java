package flipboard.model;

import base.Subscription;

/**
 * A link from an item to a section (its author, its magazine, a topic it is tagged with), as the
 * server sends it.
 */
public class FeedSectionLink extends Subscription {
    public String remoteid;
    public String type;
    public String feedType;
    public String title;
    public String description;
    public Image image;
    public String service;
    public boolean _private;
    public String referringText;
    public int[] referringTextLoc;
    public String userID;
    public String username;
    public String authorUsername;
    public String authorDisplayName;
    public String verifiedType;
    public String sourceURL;
    public String topicTag;
    public boolean isFollowingAuthor;
}
