// Stand-in for Sourcepoint's GDPR consent result (com.sourcepoint.gdpr_cmplibrary.GDPRUserConsent).
package com.sourcepoint.gdpr_cmplibrary;

import java.util.HashMap;
import java.util.Map;

public class GDPRUserConsent {
    public String consentString;
    public Map<String, Object> TCData = new HashMap<>();
}
