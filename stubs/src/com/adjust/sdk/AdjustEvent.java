// Stand-in for the Adjust SDK's event (com.adjust.sdk.AdjustEvent): an event token, never sent.
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
