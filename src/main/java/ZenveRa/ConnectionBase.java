package ZenveRa;

/**
 * The base of the connection components, built from their (listener, owner) pair; nothing
 * reads either back.
 */
public class ConnectionBase {
    protected ConnectionBase(Object listener, Object owner) {
    }
}
