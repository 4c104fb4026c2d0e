// Stand-in for the Helpshift support SDK's search screen request.
package ui;

import controller.ConversationController;
import core.TaskQueue;
import model.MessageQuery;
import model.SearchHandler;
import platform.Platform;

public class SearchRequest {
    public final MessageQuery query;
    public final SearchHandler handler;

    public SearchRequest(Platform platform, TaskQueue container, ConversationController conversation,
                         MessageQuery query, SearchHandler handler, boolean inGoal, boolean inConversation) {
        this.query = query;
        this.handler = handler;
    }
}
