// Stand-in for the Helpshift support SDK's session starter: starts a session when the config holds a domain and API key.
package session;

import app.support.api.SupportConfig;
import core.TaskQueue;
import platform.Platform;

public class SessionHandler {
    private final SessionManager sessionManager;

    public SessionHandler(Object sdk, TaskQueue container, Platform platform) {
        this.sessionManager = container.getSessionManager();
    }

    public boolean startSession(SupportConfig config) {
        if (config == null || config.getDomain() == null || config.getApiKey() == null) {
            return false;
        }
        sessionManager.start();
        return true;
    }

    public void restartSession() {
        sessionManager.stop();
        sessionManager.start();
    }

    public boolean isSessionActive() {
        return sessionManager.getCurrentSession() != null;
    }
}
