// Stand-in for the Amazon Transparent Ad Marketplace SDK's bid request (com.amazon.device.ads.DTBAdRequest):
// no network; every request fails with "not available", so no bid keys are added.
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();
    private final Map<String, String> customTargets = new HashMap<>();

    public void setSizes(DTBAdSize... adSizes) {
        sizes.clear();
        Collections.addAll(sizes, adSizes);
    }

    public void putCustomTarget(String key, String value) {
        customTargets.put(key, value);
    }

    public void loadAd(DTBAdCallback callback) {
        callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "Amazon TAM not available"));
    }
}
