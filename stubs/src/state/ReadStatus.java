// Stand-in for the Helpshift support SDK's read status of a sent message.
package state;

public enum ReadStatus {
    UNKNOWN, READ, REJECTED
}
