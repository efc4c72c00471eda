package ZenveRa;

/**
 * Base of PairWrapper: keeps the two values it is made with.
 */
public class BasePair {
    protected final Object adjustments;
    protected final Object results;

    public BasePair(Object adjustments, Object results) {
        this.adjustments = adjustments;
        this.results = results;
    }
}
