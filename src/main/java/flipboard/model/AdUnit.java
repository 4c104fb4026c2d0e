package flipboard.model;

import java.util.Map;

import base.Subscription;

/**
 * An ad unit a section's ads come from; kvs are the targeting keys sent with each request.
 */
public class AdUnit extends Subscription {
    public String type;
    public String unit_id;
    public Map<String, Object> kvs;

    public Map<String, Object> getKvs() {
        return kvs;
    }
}
