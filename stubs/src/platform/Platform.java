// Stand-in for the Helpshift support SDK's platform: the preferences, stores and serializer the SDK runs on, kept in memory.
package platform;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class Platform {
    private final Preferences preferences = new Preferences();
    private final RequestIdStore requestIdStore = new RequestIdStore();
    private final Serializer serializer = new Serializer();
    private Object migrationStore;

    private final DeviceSettings settings = new DeviceSettings();

    public DeviceSettings getSettings() {
        return settings;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public RequestIdStore getRequestIdStore() {
        return requestIdStore;
    }

    public Serializer getSerializer() {
        return serializer;
    }

    /** The host's store of profile migrations (a migration.MigrationStore), as set with setMigrationStore. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getMigrationStore() {
        return (T) migrationStore;
    }

    public synchronized void setMigrationStore(Object store) {
        migrationStore = store;
    }

    public static class DeviceSettings {
        /** The device time zone's offset from UTC now, in milliseconds. */
        public long getTimezoneOffset() {
            return TimeZone.getDefault().getOffset(System.currentTimeMillis());
        }
    }

    public static class Preferences {
        private String apiKey;

        public synchronized String getApiKey() {
            return apiKey;
        }

        public synchronized void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }
    }

    public static class RequestIdStore {
        private final Set<String> ids = new HashSet<>();

        public synchronized Set<String> getRequestIds() {
            return new HashSet<>(ids);
        }

        public synchronized void add(String id) {
            ids.add(id);
        }

        public synchronized void clear() {
            ids.clear();
        }
    }

    public static class Serializer {
        /** A JSON array of the values' strings. */
        public String serialize(Set<String> values) {
            StringBuilder out = new StringBuilder("[");
            for (String value : values) {
                if (out.length() > 1) {
                    out.append(',');
                }
                out.append('"').append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            return out.append(']').toString();
        }
    }
}
