// Stand-in for the Adjust SDK's attribution (com.adjust.sdk.AdjustAttribution): no tracker is known here.
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
