/*
 * Adds no behaviour: passes listener and owner straight to ConnectionBase.
 */
package ZenveRa;

public class ConnectionHolder extends ConnectionBase
{
    public ConnectionHolder(final Object listener, final Object owner) {
        super(listener, owner);
    }
}
