// Stand-in for the Helpshift support SDK's error reporter: the reported errors, kept in memory (nothing is sent).
package errors;

import java.util.ArrayList;
import java.util.List;

public class ErrorCategory {
    public enum Type {
        MIGRATION
    }

    private final List<String> reports = new ArrayList<>();

    public synchronized void report(Type type, String reason) {
        reports.add(type + ": " + reason);
    }

    public synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }

    public synchronized void clear() {
        reports.clear();
    }
}
