package flipboard.model;

import java.util.Collections;
import java.util.List;

import base.Subscription;

/**
 * A section as the user's table of contents stores it: what the user follows, with its title,
 * image and (for boards) the topics it holds.
 */
public class TocSection extends Subscription {
    public String remoteid;
    public String feedType;
    public String title;
    public String description;
    public String service;
    /** The section's image (the JSON calls it imageUrl). */
    public Image imageUrl;
    public String userid;
    public String boardId;
    public int version;
    public boolean isBlockingAuthor;
    public boolean isFollowingAuthor;
    public boolean _private;
    public boolean todayFeed;
    public TopicInfo rootTopic;
    public BoardRanking ranking;
    public List<TopicInfo> subsections = Collections.emptyList();
    /** The topics a board leaves out of its feed. */
    public List<TopicInfo> excludedSubsections = Collections.emptyList();
    /** The magazines a board holds. */
    public List<Magazine> magazines = Collections.emptyList();

    public TocSection() {
    }

    public TocSection(String remoteid) {
        this.remoteid = remoteid;
    }

    public TocSection(String remoteid, String feedType) {
        this.remoteid = remoteid;
        this.feedType = feedType;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getUserid() {
        return userid;
    }

    public boolean isFollowingAuthor() {
        return isFollowingAuthor;
    }

    public void setFollowingAuthor(boolean followingAuthor) {
        this.isFollowingAuthor = followingAuthor;
    }

    public Image getImage() {
        return imageUrl;
    }

    public void setImage(Image image) {
        this.imageUrl = image;
    }

    public void set_private(boolean isPrivate) {
        this._private = isPrivate;
    }

    public TopicInfo getRootTopic() {
        return rootTopic;
    }

    public boolean isTopic() {
        return TopicInfo.FEED_TYPE_TOPIC.equals(feedType);
    }

    public String getDisplayTitle() {
        return title != null ? title : remoteid;
    }
}
