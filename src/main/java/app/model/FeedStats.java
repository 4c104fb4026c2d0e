/*
 * Holds feed statistics: a rank, an average and a maximum, labelled values, and named series of
 * values.
 */
package app.model;

import java.util.List;
import java.util.Map;

public class FeedStats {

    /**
     * updatedAt and timestamp are not set by the constructor and stay mutable; they start as null
     * and 0 until assigned.
     */
    public Long updatedAt;
    public final Integer rank;
    public final Double average;
    public final Double maximum;
    public final List<String> labels;
    public final List<Double> values;
    public final Map<String, List<Double>> seriesByName;
    public long timestamp;

    public FeedStats(Integer rank, Double average, Double maximum, List<String> labels, List<Double> values, Map<String, List<Double>> seriesByName) {
        this.rank = rank;
        this.average = average;
        this.maximum = maximum;
        this.labels = labels;
        this.values = values;
        this.seriesByName = seriesByName;
    }
}
