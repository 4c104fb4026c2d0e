// Stand-in for the Helpshift support SDK's conversation section presenter: joins the active conversation to a timeline.
package ui;

import controller.ConversationController;
import core.TaskQueue;
import platform.Platform;

public class SectionView {
    public final ConversationController conversation;
    public final Object timeline;

    public SectionView(Platform platform, TaskQueue container, ConversationController conversation, Object timeline) {
        this.conversation = conversation;
        this.timeline = timeline;
    }
}
