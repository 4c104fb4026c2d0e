// Stand-in for the Helpshift support SDK's conversation manager: the active conversation and its work queue.
package controller;

public class ConversationManager {
    private final ConversationController active = new ConversationController();

    public ConversationController getActiveConversation() {
        return active;
    }

    public void clearWorkQueue() {
        active.flushQueue();
    }
}
