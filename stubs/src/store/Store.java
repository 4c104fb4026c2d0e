// Stand-in for the Helpshift support SDK's session and issue store: counts refreshes (nothing is fetched: no support server).
package store;

public class Store {
    private int refreshes;

    public synchronized void refreshSession(String session) {
        refreshes++;
    }

    public synchronized void refreshIssues(String session) {
        refreshes++;
    }

    public synchronized int getRefreshes() {
        return refreshes;
    }
}
