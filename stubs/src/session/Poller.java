// Stand-in for the Helpshift support SDK's session poller.
package session;

public class Poller {
    private boolean running;

    public synchronized void start() {
        running = true;
    }

    public synchronized void stop() {
        running = false;
    }

    public synchronized boolean isRunning() {
        return running;
    }
}
