/*
 * Builds a space-separated "@name " string from an item's author and the usernames of its section
 * links. It skips the username of the current user's account found under "twitter" and any name
 * already added.
 */
package actions;

import app.common.StringUtils;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

import java.util.HashSet;
import java.util.Set;

public class MentionBuilder {
    public static String buildMentions(FeedItem item) {
        // the user's own twitter name is never mentioned
        Set<String> mentionedUserSet = new HashSet<>();
        Account twitterAccount = FlipboardManager.getSharedInstance().getUser().findAccount("twitter");
        if (twitterAccount != null ) {
            mentionedUserSet.add(twitterAccount.getUsername());
        }
        StringBuilder ret = new StringBuilder();
        if (item.getAuthorUsername() != null) {
            String author = item.getAuthorUsername();
            // Set.add returns false for a name already present, so one call both checks for a
            // duplicate and records the name.
            if (mentionedUserSet.add(author)) {
                ret.append(StringUtils.format("@%s ", author));
            }
        }
        if (item.getSectionLinks() != null) {
            for (FeedSectionLink sectionLink : item.getSectionLinks()) {
                String username = sectionLink.username;
                if (username != null && mentionedUserSet.add(username)) {
                    ret.append(StringUtils.format("@%s ", username));
                }
            }
        }
        // Each mention ends with a space, so the result keeps a trailing space: author "a" with
        // links "b" and "a" gives "@a @b ", and no names gives an empty string.
        return ret.toString();
    }
}
