/*
 * Holds, in final fields, an enabled flag, three optional integer bounds and a list of
 * name-to-score pairs.
 */
package app.model;

import com.helpshift.util.ValuePair;

import java.util.List;

public class ScoreSet {

    public final boolean enabled;
    /**
     * The bounds are boxed and may be null; unboxing a null one throws NullPointerException.
     */
    public final Integer limit;
    public final Integer minimum;
    public final Integer upperBound;
    public final List<ValuePair<String, Double>> entries;

    public ScoreSet(boolean enabled, Integer limit, Integer minimum, Integer upperBound, List<ValuePair<String, Double>> entries) {
        this.enabled = enabled;
        this.limit = limit;
        this.minimum = minimum;
        this.upperBound = upperBound;
        this.entries = entries;
    }
}
