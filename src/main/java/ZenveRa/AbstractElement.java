package ZenveRa;

/**
 * The base of the object-model elements; subclasses may clone themselves.
 */
public abstract class AbstractElement implements Cloneable {
}
