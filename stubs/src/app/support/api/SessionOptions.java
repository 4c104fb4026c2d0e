// Stand-in for the Helpshift support SDK's install options: named values handed to the install.
package app.support.api;

import java.util.HashMap;
import java.util.Map;

public class SessionOptions {
    private final Map<String, Object> values = new HashMap<>();

    public SessionOptions put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Map<String, Object> toMap() {
        return new HashMap<>(values);
    }
}
