// Stand-in for the Helpshift support SDK's conversation controller: messages queued for sending (nothing is sent: no
// support server) and the conversation's settings.
package controller;

import java.util.ArrayList;
import java.util.List;

import issues.IssueStore;
import model.MessageQuery;
import settings.Settings;

public class ConversationController {
    private final List<String[]> queue = new ArrayList<>();
    private final IssueStore issueStore = new IssueStore();
    private final IssueStore unreadStore = new IssueStore();
    private final Settings settings = new Settings();

    public synchronized void sendMessage(String text, String attachmentPath, String attachmentType) {
        queue.add(new String[]{text, attachmentPath, attachmentType});
    }

    public synchronized void flushQueue() {
        queue.clear();
    }

    public IssueStore getIssueStore() {
        return issueStore;
    }

    public IssueStore getUnreadStore() {
        return unreadStore;
    }

    public MessageQuery createQuery(boolean inGoal, Long startTime) {
        return new MessageQuery(inGoal, startTime);
    }

    public int getUnreadCount() {
        return 0;
    }

    public Settings getSettings() {
        return settings;
    }
}
