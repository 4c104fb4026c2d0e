// Stand-in for the Helpshift support SDK's text message.
package messages;

public class TextMessage extends Message {
    private MessageStatus status = MessageStatus.SENDING;

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }
}
