// Stand-in for the Helpshift support SDK's chat bubble state: whether the bubble starts a group and whether it is flagged.
package messages;

public class BubbleState {
    public boolean first;
    public boolean flagged;

    public BubbleState(boolean first, boolean flagged) {
        this.first = first;
        this.flagged = flagged;
    }

    public void copyFrom(BubbleState other) {
        this.first = other.first;
        this.flagged = other.flagged;
    }
}
