// Stand-in for the Helpshift support SDK's form body of a request to the support server.
package data;

import java.util.HashMap;
import java.util.Map;

public class MigrationRequestBody {
    public final Map<String, String> params;

    public MigrationRequestBody(Map<String, String> params) {
        this.params = new HashMap<>(params);
    }
}
