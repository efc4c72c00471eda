package ZenveRa;

/**
 * The database a TDS client logged in to: its name and the Provider, made from the daemon's
 * settings, through which its statements run.
 */
public class DatabaseInfo {
    private final String name;
    private final Provider provider;

    public DatabaseInfo(String name, Provider provider) {
        this.name = name;
        this.provider = provider;
    }

    public String getName() {
        return name;
    }

    public Provider getProvider() {
        return provider;
    }
}
