// Stand-in for the Helpshift support SDK's conversation settings.
package settings;

public class Settings {
    private boolean notificationsEnabled = true;

    public synchronized void setNotificationsEnabled(boolean enabled) {
        notificationsEnabled = enabled;
    }

    public synchronized boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }
}
