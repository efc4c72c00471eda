package ZenveRa;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

/**
 * The cache database: any JDBC database, named by the JDBC URL in CacheConnection (its driver
 * class in CacheDriver when the driver does not register itself), or an H2 database in the file
 * that CacheLocation names. The connection is its own driver: it knows the database's dialect.
 */
public class DataConnection {
    public Provider provider;
    private final String driverClass;
    private final String url;
    private final Dialect dialect = new Dialect();
    private Connection connection;

    DataConnection(Provider provider, String driverClass, String url) {
        this.provider = provider;
        this.driverClass = driverClass;
        this.url = url;
    }

    /** Opens the connection unless it is open. */
    public void open() throws SQLException {
        if (connection != null) {
            return;
        }
        if (!StringUtils.isNullOrEmpty(driverClass)) {
            try {
                Class.forName(driverClass);
            } catch (ClassNotFoundException e) {
                throw new SqlException("DataConnection", Messages.format("The cache driver {0} (CacheDriver) is not on the class path.", driverClass));
            }
        }
        connection = DriverManager.getConnection(url);
        dialect.read(connection.getMetaData());
    }

    public void close() throws SQLException {
        if (connection != null) {
            try {
                connection.close();
            } finally {
                connection = null;
            }
        }
    }

    public DataConnection getOptions() {
        return this;
    }

    /** No limit on the length of cache column names is set. */
    public int getMaxNameLength() {
        return -1;
    }

    public boolean hasMaxNameLength() {
        return false;
    }

    public DataConnection getDriver() {
        return this;
    }

    public Dialect getDialect() {
        return dialect;
    }

    public String quoteIdentifier(String name) {
        return dialect.quote(name);
    }

    /** Whether the cache database has the table; the connection is opened for the check if needed. */
    public boolean tableExists(String table) {
        boolean opened = connection == null;
        try {
            open();
            try (ResultSet rs = connection.getMetaData().getTables(null, null, null, new String[] {"TABLE"})) {
                while (rs.next()) {
                    if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (SQLException e) {
            provider.log("Error: " + StringUtils.toMessage(e), 0);
            return false;
        } finally {
            if (opened) {
                try {
                    close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Runs a query; maxRows 0 reads every row. The statement is logged at logLevel and closes with
     * the ResultSet.
     */
    public ResultSet executeQuery(String sql, int maxRows, List params, int logLevel) throws SQLException {
        provider.log("Cache query: " + sql, logLevel);
        PreparedStatement ps = prepare(sql, params);
        ps.setMaxRows(maxRows);
        ps.closeOnCompletion();
        return ps.executeQuery();
    }

    /** Runs a statement that changes the cache; returns its count. */
    public int executeUpdate(String sql, List params) throws SQLException {
        provider.log("Cache statement: " + sql, 3);
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        }
    }

    /** Parameters are bound by their names, "1", "2" ...; dates (typeName datetime) as timestamps. */
    private PreparedStatement prepare(String sql, List params) throws SQLException {
        open();
        PreparedStatement ps = connection.prepareStatement(sql);
        if (params != null) {
            for (Object o : params) {
                Parameter p = (Parameter) o;
                int index = Integer.parseInt(p.name);
                if (p.value == null) {
                    ps.setNull(index, "datetime".equals(p.typeName) ? Types.TIMESTAMP : Types.VARCHAR);
                } else if (p.value instanceof java.util.Date) {
                    ps.setTimestamp(index, new Timestamp(((java.util.Date) p.value).getTime()));
                } else {
                    ps.setObject(index, p.value);
                }
            }
        }
        return ps;
    }
}
