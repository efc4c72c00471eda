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

    private Result result;

    /**
     * The cache database that CacheConnection (a JDBC URL; CacheDriver names its driver class when
     * needed) or else CacheLocation (the file of an H2 database) names.
     */
    public DataConnection getDataConnection() throws SqlException {
        String url = getProperty("CacheConnection");
        if (url.isEmpty() && !getProperty("CacheLocation").isEmpty()) {
            url = "jdbc:h2:" + new java.io.File(getProperty("CacheLocation")).getAbsolutePath();
        }
        if (url.isEmpty()) {
            throw new SqlException(name, "The cache statements need a cache database: set CacheConnection to its JDBC URL (for example CacheConnection=jdbc:h2:./cache) or CacheLocation to an H2 database file.");
        }
        return new DataConnection(this, getProperty("CacheDriver"), url);
    }

    /**
     * Writes the message to the Logfile when its level is within Verbosity (0: errors, 1: each
     * statement's outcome, 2 and more: the steps).
     */
    public void log(String message, int level) {
        String file = getProperty("Logfile");
        if (file.isEmpty() || level > StringUtils.toInt(getProperty("Verbosity"), 1)) {
            return;
        }
        try (java.io.FileWriter out = new java.io.FileWriter(file, true)) {
            out.write(java.time.LocalDateTime.now() + " " + message + System.lineSeparator());
        } catch (java.io.IOException e) {
            // A log that cannot be written does not stop the statement.
        }
    }

    /** The result of the statement that runs. */
    public void setResult(Result result) {
        this.result = result;
    }

    /** The count getAffectedRows gives. */
    public void setRowCount(int rows) {
        this.affectedRows = rows;
    }

    /** The column rows of a table ("columnname", "iskey" ...): the schema (issue 5) fills this. */
    public List<ColumnInfo> getColumns(String table) throws SqlException {
        throw new SqlException(name, "The schema is not part of this build yet.");
    }
}
