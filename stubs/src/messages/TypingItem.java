// Stand-in for the Helpshift support SDK's TypingItem.
package messages;

public class TypingItem extends Message {
}
