// Stand-in for the Helpshift support SDK's message kinds.
package messages;

public enum MessageType {
    USER_TEXT, USER_RESP_FOR_TEXT_INPUT, USER_RESP_FOR_OPTION_INPUT, SCREENSHOT, AGENT_TEXT
}
