// Stand-in for InMobi's unified-id fetch callback (com.inmobi.unifiedId.InMobiUnifiedIdInterface).
package com.inmobi.unifiedId;

import org.json.JSONObject;

public interface InMobiUnifiedIdInterface {
    void onFetchCompleted(JSONObject response, Error error);
}
