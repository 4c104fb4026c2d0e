// Stand-in for the Helpshift support SDK's analytics event types: the events the support screens log.
package analytics;

public enum AnalyticsEvent {
    DYNAMIC_FORM_OPEN,
    DYNAMIC_FORM_CLOSE
}
