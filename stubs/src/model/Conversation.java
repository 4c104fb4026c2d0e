// Stand-in for the Helpshift support SDK's conversation.
package model;

public class Conversation {
}
