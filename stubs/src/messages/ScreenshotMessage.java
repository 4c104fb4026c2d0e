// Stand-in for the Helpshift support SDK's screenshot message.
package messages;

public class ScreenshotMessage extends Message {
    public MessageStatus status = MessageStatus.SENDING;
}
