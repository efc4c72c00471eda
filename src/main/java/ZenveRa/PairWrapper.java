/*
 * Constructor-only subclass of BasePair that hands both objects unchanged to the parent
 * constructor.
 */
package ZenveRa;

public class PairWrapper
    extends BasePair {
    public PairWrapper(Object adjustments,
                       Object results) {
        super(adjustments, results);
    }
}
