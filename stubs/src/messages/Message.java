// Stand-in for the Helpshift support SDK's conversation message: who sent it, when, and how it is drawn.
package messages;

import core.TaskQueue;
import platform.Platform;

public class Message {
    public Long metaId;
    public MessageType type;
    public String localId;
    public boolean flagged;
    public Sender sender = new Sender(null, null);
    protected long timestamp;
    private final BubbleState bubbleState = new BubbleState(false, false);

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return sender.name;
    }

    public boolean isDisplayable() {
        return true;
    }

    public BubbleState getBubbleState() {
        return bubbleState;
    }

    public void init(TaskQueue taskQueue, Platform platform) {
    }

    public static class Sender {
        public final String senderId;
        public final String name;

        public Sender(String senderId, String name) {
            this.senderId = senderId;
            this.name = name;
        }
    }
}
