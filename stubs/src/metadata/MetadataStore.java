// Stand-in for the Helpshift support SDK's configuration store: keeps the last configuration and tells its listeners.
package metadata;

import java.util.ArrayList;
import java.util.List;

import config.ConfigListener;
import config.SdkConfig;

public class MetadataStore {
    private final List<ConfigListener> listeners = new ArrayList<>();
    private SdkConfig config;

    public synchronized void updateConfig(SdkConfig value) {
        config = value;
        for (ConfigListener listener : new ArrayList<>(listeners)) {
            listener.onConfigChanged(value);
        }
    }

    public synchronized void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    public synchronized SdkConfig getConfig() {
        return config;
    }
}
