package ZenveRa;

/**
 * The state a statement runs in: the connection's provider.
 */
public class Session {
    Provider provider;

    public void setProvider(Provider provider) {
        this.provider = provider;
    }
}
