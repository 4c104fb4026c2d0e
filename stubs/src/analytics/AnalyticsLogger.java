// Stand-in for the Helpshift support SDK's analytics logger: the events, kept in memory (nothing is sent).
package analytics;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsLogger {
    private final List<AnalyticsEvent> events = new ArrayList<>();

    public synchronized void log(AnalyticsEvent event) {
        events.add(event);
    }

    public synchronized List<AnalyticsEvent> getEvents() {
        return new ArrayList<>(events);
    }
}
