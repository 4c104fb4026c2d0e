// Stand-in for the Helpshift support SDK's session manager: the current session id and its poller.
package session;

import java.util.UUID;

public class SessionManager {
    private final Poller poller = new Poller();
    private String currentSession;

    public synchronized String getCurrentSession() {
        return currentSession;
    }

    synchronized void start() {
        currentSession = UUID.randomUUID().toString();
        poller.start();
    }

    public Poller getPoller() {
        return poller;
    }

    public synchronized void resetState() {
        currentSession = null;
    }

    public synchronized void refresh() {
        if (currentSession == null) {
            start();
        }
    }

    public synchronized void stop() {
        currentSession = null;
    }
}
