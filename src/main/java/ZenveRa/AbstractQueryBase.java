/*
 * Abstract subclass of QueryBase that adds no members of its own.
 */
package ZenveRa;

public abstract class AbstractQueryBase extends QueryBase {
}
