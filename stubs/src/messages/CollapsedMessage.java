// Stand-in for the Helpshift support SDK's run of collapsed messages, drawn as one item.
package messages;

public class CollapsedMessage extends Message {
    public int count;
}
