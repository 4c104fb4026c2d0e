/*
 * Holds one compile-time constant integer resource id for a dimension.
 */
package app.support.api;

public final class DimenResources {
    public static final int marginRes = 2131099890;
}
