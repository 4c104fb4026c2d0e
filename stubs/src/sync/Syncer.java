// Stand-in for the Helpshift support SDK's syncer: paused while the host is in the background.
package sync;

public class Syncer {
    private boolean paused;

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
    }

    public synchronized boolean isPaused() {
        return paused;
    }
}
