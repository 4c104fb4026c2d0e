// Stand-in for the Helpshift support SDK's message send status.
package messages;

public enum MessageStatus {
    SENDING, SENT, FAILED
}
