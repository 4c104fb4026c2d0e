// Stand-in for the Amazon TAM SDK's bid response (com.amazon.device.ads.DTBAdResponse).
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final Map<String, List<String>> customParams = new HashMap<>();

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return customParams;
    }
}
