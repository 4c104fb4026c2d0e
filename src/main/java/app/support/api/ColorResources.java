/*
 * Holds one compile-time constant integer resource id for a color.
 */
package app.support.api;

public final class ColorResources {
    public static final int primaryColorRes = 2131034119;
}
