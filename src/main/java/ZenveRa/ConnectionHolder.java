package ZenveRa;

/**
 * Passes both arguments straight to ConnectionBase and adds no behaviour.
 */
public class ConnectionHolder extends ConnectionBase
{
    public ConnectionHolder(final Object o, final Object o2) {
        super(o, o2);
    }
}
