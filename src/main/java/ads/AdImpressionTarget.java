package ads;

/**
 * A view, or the helper that times it, told when it comes into sight and when it leaves it, so
 * that impressions and viewing time are only counted while it can be seen. Each call returns
 * whether the target acted on it.
 */
public interface AdImpressionTarget {

    /** Views take the change here; by default it goes on to setVisible. */
    default boolean onVisibilityChanged(boolean visible) {
        return setVisible(visible);
    }

    /** Timers take the change here. */
    default boolean setVisible(boolean visible) {
        return false;
    }
}
