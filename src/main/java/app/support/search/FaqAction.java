/*
 * The two actions a FAQ flow can ask to perform.
 */
package app.support.search;

public enum FaqAction {
    START_NEW_CONVERSATION,
    SCREENSHOT_ATTACHMENT
}
