package ZenveRa;

/**
 * The base of AbstractQueryBase; it declares nothing.
 */
public abstract class QueryBase {
}
