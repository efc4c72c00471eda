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

    /**
     * The connection's session: catalog, variables, character set.
     */
    final SessionState session = new SessionState();
}
