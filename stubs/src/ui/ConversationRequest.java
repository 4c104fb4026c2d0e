// Stand-in for the Helpshift support SDK's conversation screen request.
package ui;

import core.TaskQueue;
import model.Conversation;

public class ConversationRequest {
    public final Conversation conversation;

    public ConversationRequest(TaskQueue container, Conversation conversation) {
        this.conversation = conversation;
    }
}
