// Stand-in for the IAB Open Measurement SDK's integration partner (com.iab.omid.library.flipboard.adsession.Partner).
package com.iab.omid.library.flipboard.adsession;

public final class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * SDK rejects a blank name or version; this doesn't.
     */
    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
