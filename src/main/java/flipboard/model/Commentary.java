package flipboard.model;

import java.util.List;

import base.Subscription;

/**
 * One entry of an item's social activity: a comment, a like, a share, or (in a magazine's
 * contributor list) a contributor; type tells which.
 */
public class Commentary extends Subscription {
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_SHARE = "share";
    public static final String TYPE_LIKE = "like";

    /** The vote the current user gave a comment. */
    public enum CommentVote {
        NONE, UP, DOWN
    }

    public String id;
    public String type;
    public String text;
    public String plainText;
    public String service;
    public String userid;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public Image authorImage;
    /** Seconds since the epoch. */
    public long dateCreated;
    public List<FeedSectionLink> sectionLinks;
    /** The replies to this comment. */
    public List<Commentary> referredByItems;
    public String parentCommentId;
    public boolean hidden;
    public boolean canDelete;
    /** A quote of the item's own text shown as the first comment; made on the client. */
    public transient boolean isResponse;
    public CommentVote userVote = CommentVote.NONE;

    public boolean isComment() {
        return TYPE_COMMENT.equals(type);
    }

    public boolean isShare() {
        return TYPE_SHARE.equals(type);
    }

    /** The link to the author's profile among the section links. */
    public FeedSectionLink findAuthorSectionLink() {
        return findSectionLink("user");
    }

    /** The magazine a share went to. */
    public FeedSectionLink findMagazineSectionLink() {
        return findSectionLink("magazine");
    }

    private FeedSectionLink findSectionLink(String linkType) {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (linkType.equals(link.type)) {
                    return link;
                }
            }
        }
        return null;
    }

    public CommentVote getCommentVoteState() {
        return userVote != null ? userVote : CommentVote.NONE;
    }

    public void setUserVoteState(CommentVote vote) {
        this.userVote = vote;
    }
}
