package ZenveRa;

import java.net.URI;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One connection's settings and its way to the accounting program, the Remote Connector named by
 * the URL setting.
 */
public class Provider {
    public String connectionString;
    private final String name;
    private int affectedRows = -1;
    private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Provider(String name) {
        this.name = name;
    }

    /**
     * Setting names ignore case.
     */
    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getProperty(String name) {
        return properties.getOrDefault(name, "");
    }

    /**
     * Checks the settings: URL must be the http or https address of the Remote Connector.
     */
    public void initialize() throws SqlException {
        String url = getProperty("URL");
        if (url.isEmpty()) {
            throw new SqlException(name, "The URL setting is required: the address of the Remote Connector, for example URL=http://127.0.0.1:8166/.");
        }
        try {
            URI uri = new URI(url);
            if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null) {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            throw new SqlException(name, Messages.format("The URL setting is not an http or https address: {0}", url));
        }
    }

    /**
     * Runs SQL with its parameters; returns its rows, or a result whose count getAffectedRows gives.
     */
    public Result execute(String sql, List<Parameter> parameters) throws SQLException {
        throw new SQLFeatureNotSupportedException("Statements are not part of this build yet.");
    }

    public int getAffectedRows() {
        return affectedRows;
    }

    private java.sql.Connection connection;

    /**
     * Checks the settings and opens the provider's JDBC connection (getConnection).
     */
    public void connect() throws SqlException {
        initialize();
        connection = EmptyResult.createConnection(this);
    }

    /**
     * The connection that connect opened, or null; with create, connect opens one when none is.
     */
    public Object getConnection(boolean create) throws SqlException {
        if (connection == null && create) {
            connect();
        }
        return connection;
    }

    /**
     * Closes the connection that connect opened.
     */
    public void release() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * The schema's tables or views, each a row with its tablename; filter (a name, or null for
     * all) keeps one.
     */
    public List<ColumnInfo> getSchemaObjects(SchemaType type, String filter, boolean exact, boolean all) throws SqlException {
        throw new SqlException(name, "The schema is not part of this build yet.");
    }
}
