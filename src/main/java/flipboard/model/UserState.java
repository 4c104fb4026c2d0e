/*
 * Holds the user's synced state and the edits made to it: muting and unmuting authors, hiding URLs
 * and reading or replacing push settings. A UserState is built empty, from a user-info answer, or
 * as a deep copy of another state with its sections cleared. The check methods go through isValid,
 * so a missing state or data reads as nothing muted or hidden. The edit methods then write
 * straight into the lists of state.data.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.json.JsonUtils;
import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The user's stored state, synced with the server: the table of contents, muted authors and
 * domains, hidden links and settings, with the revision it was saved at.
 */
public class UserState extends FlipboardBaseResponse {
    /** An author whose items the user no longer wants to see. */
    public static class MutedAuthor {
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;
        public String serviceName;

        public MutedAuthor() {
        }

        public MutedAuthor(String authorID, String authorUsername, String authorDisplayName, String serviceName) {
            this.authorID = authorID;
            this.authorUsername = authorUsername;
            this.authorDisplayName = authorDisplayName;
            this.serviceName = serviceName;
        }

        /**
         * A match needs a non-null authorID equal to the other's; a null serviceName on this muted
         * entry matches any service. Example: muted {id "a", service null} matches {id "a",
         * service "x"}, but muted {id "a", service "x"} does not match {id "a", service null}.
         */
        boolean isSameAuthor(MutedAuthor other) {
            return authorID != null && authorID.equals(other.authorID) && (serviceName == null || serviceName.equals(other.serviceName));
        }
    }

    /**
     * The lists start empty rather than null, so a new state can be read and appended to at once.
     */
    public static class Data {
        public List<TocSection> tocSections = new ArrayList<>();
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<MutedAuthor> mutedAuthors = new ArrayList<>();
        public List<String> hiddenURLs = new ArrayList<>();
        public Map<String, Boolean> pushNotificationSettings;
        public String rateMeReply;
        public String prominenceOverrideType;

        public List<MutedAuthor> getMutedAuthors() {
            return mutedAuthors;
        }
    }

    public static class State {
        public int revision;
        /** The server had nothing newer than the revision asked for. */
        public boolean unmodified;
        public Data data = new Data();

        public int getMuteCount() {
            // Counts muted authors plus muted domains, or 0 without data; for example 2 authors
            // and 3 domains give 5.
            return data == null ? 0 : data.mutedAuthors.size() + data.mutedSourceDomains.size();
        }
    }

    public long userid;
    /**
     * Starts as an empty State, so a freshly built UserState already passes isValid.
     */
    public State state = new State();
    public UserStatistics statistics;

    public UserState() {
    }

    /** A copy of the user's state without its sections (the caller adds them), which can be changed without changing the original. */
    public UserState(long userid, UserState original) {
        // The userid is set even without an original; the state then stays the empty default.
        this.userid = userid;
        if (original != null) {
            // Writing to JSON and reading it back builds new objects, so clearing sections or
            // muting on the copy leaves the original's lists as they were.
            this.state = JsonUtils.fromJson(JsonUtils.toJson(original.state), State.class);
            this.state.data.tocSections.clear();
            this.statistics = original.statistics;
        }
    }

    /** The state a user-info answer carries. */
    public UserState(UserInfo info) {
        // Without a state in the answer, the empty default is kept, so the result still passes
        // isValid.
        if (info.state != null) {
            this.state = info.state;
        }
        this.statistics = info.userState;
        this.success = info.success;
    }

    public int getRevision() {
        return state != null ? state.revision : 0;
    }

    public boolean isValid() {
        return state != null && state.data != null;
    }

    public boolean empty() {
        // A state that has mutes or hidden URLs but no sections still counts as empty.
        return !isValid() || state.data.tocSections.isEmpty();
    }

    public void addSection(TocSection section) {
        state.data.tocSections.add(section);
    }

    public boolean isAuthorMuted(MutedAuthor author) {
        if (isValid()) {
            for (MutedAuthor muted : state.data.mutedAuthors) {
                if (muted.isSameAuthor(author)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns whether anything changed. */
    public boolean muteAuthors(Collection<MutedAuthor> authors) {
        boolean changed = false;
        for (MutedAuthor author : authors) {
            // The check also sees authors added earlier in this loop, so duplicates in the input
            // are added once.
            if (!isAuthorMuted(author)) {
                state.data.mutedAuthors.add(author);
                changed = true;
            }
        }
        return changed;
    }

    public boolean unmuteAuthors(Collection<MutedAuthor> authors) {
        boolean changed = false;
        for (MutedAuthor author : authors) {
            // Walks backwards so that removing at i does not shift the entries still to visit;
            // every match is removed, so [A, B, A] unmuting A leaves [B].
            for (int i = state.data.mutedAuthors.size() - 1; i >= 0; i--) {
                if (state.data.mutedAuthors.get(i).isSameAuthor(author)) {
                    state.data.mutedAuthors.remove(i);
                    changed = true;
                }
            }
        }
        return changed;
    }

    public boolean isHiddenURL(String url) {
        return isValid() && state.data.hiddenURLs.contains(url);
    }

    /** Returns whether the URL was newly hidden. */
    public boolean addHiddenURL(String url) {
        if (isHiddenURL(url)) {
            return false;
        }
        state.data.hiddenURLs.add(url);
        return true;
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        // Without stored settings a new empty map is returned, and writing to it stores nothing;
        // setPushNotificationSettings is how settings get saved.
        return state.data.pushNotificationSettings != null ? state.data.pushNotificationSettings : new HashMap<String, Boolean>();
    }

    public void setPushNotificationSettings(Map<String, Boolean> settings) {
        state.data.pushNotificationSettings = settings;
    }
}
