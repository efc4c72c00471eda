package ZenveRa;

/**
 * The base of the connection components, built from their (listener, owner) pair; the slice
 * reads neither back.
 */
public class ConnectionBase {
    protected ConnectionBase(Object listener, Object owner) {
    }
}
