// Stand-in for InMobi's unified-id service (com.inmobi.unifiedId.InMobiUnifiedIdService): keeps the pushed
// user data; a fetch reports that no ids are available.
package com.inmobi.unifiedId;

public final class InMobiUnifiedIdService {
    private static InMobiUserDataModel userData;

    private InMobiUnifiedIdService() {
    }

    public static void push(InMobiUserDataModel data) {
        userData = data;
    }

    public static void reset() {
        userData = null;
    }

    public static void fetchUnifiedIds(InMobiUnifiedIdInterface callback) {
        if (callback != null) {
            callback.onFetchCompleted(null, new Error("InMobi unified ids not available"));
        }
    }
}
