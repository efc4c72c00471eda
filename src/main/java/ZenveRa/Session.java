package ZenveRa;

/**
 * The state a statement runs in: the connection's provider.
 */
public class Session {
    Provider provider;

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    int mode;
    SqlTextBuilder statement;

    /** The session runs on the provider of the database a TDS client logged in to. */
    public void setDatabase(DatabaseInfo database) {
        this.provider = database.getProvider();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setStatement(SqlTextBuilder statement) {
        this.statement = statement;
    }

    public Provider getConnection() {
        return provider;
    }
}
