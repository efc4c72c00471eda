package ZenveRa;

/**
 * An object that belongs to an owner and is disposed once.
 */
public class OwnedObject {
    protected final Object owner;
    protected boolean disposed;

    protected OwnedObject(Object owner) {
        this.owner = owner;
    }
}
