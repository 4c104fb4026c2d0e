/*
 * Declares the callbacks a timeline view receives for loaded messages, refreshes, server time
 * updates, clearing, actions, attachments and events.
 */
package app.timeline;

import java.util.ArrayList;

import attachments.Attachment;

import state.Event;

public interface TimelineView {
    void onMessagesLoaded(ArrayList messages);

    void onRefresh();

    void onTimeUpdated(long serverTime);

    void onClear();

    void onAction();

    void onAttachment(Attachment attachment);

    void onEvent(Event event);
}
