// Stand-in for the Helpshift support SDK's conversation history store.
package history;

public class History {
}
