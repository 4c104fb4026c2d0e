package flipboard.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import base.Subscription;

/**
 * The social activity of a batch of items, one Item per item asked for.
 */
public class CommentaryResult extends Subscription {
    public List<Item> items;

    /** The profile metrics of the first item (a profile or a magazine cover asks for one). */
    public List<Metric> getProfileMetrics() {
        return items != null && !items.isEmpty() ? items.get(0).profileMetrics : null;
    }

    /**
     * The comments, likes and shares of one item, with their counts.
     */
    public static class Item extends Subscription {
        public String id;
        public List<Commentary> commentary = new ArrayList<>();
        public int commentCount;
        public int likeCount;
        public int shareCount;
        public List<Metric> profileMetrics;
        /** How long the entry stays fresh, in seconds. */
        public int ttl;
        /** The item the activity belongs to; set on the client. */
        public transient FeedItem item;

        public static Item make() {
            return new Item();
        }

        /** The count of "comments", "likes" or "shares". */
        public int getCountForType(String type) {
            switch (type) {
                case "comments":
                    return commentCount;
                case "likes":
                    return likeCount;
                case "shares":
                    return shareCount;
                default:
                    return 0;
            }
        }

        public void removeComment(Commentary comment) {
            if (commentary != null) {
                Iterator<Commentary> iterator = commentary.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() == comment) {
                        iterator.remove();
                        commentCount = Math.max(0, commentCount - 1);
                    }
                }
            }
        }
    }
}
