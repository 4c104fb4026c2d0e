// Stand-in for the Helpshift support SDK's configuration update.
package config;

import java.util.HashMap;
import java.util.Map;

public class SdkConfig {
    public Boolean forceRefresh;
    private final Map<String, Boolean> flags = new HashMap<>();

    public synchronized boolean getBoolean(String key) {
        Boolean value = flags.get(key);
        return value != null && value;
    }

    public synchronized void setBoolean(String key, boolean value) {
        flags.put(key, value);
    }
}
