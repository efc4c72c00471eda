package ZenveRa;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The driver's Statement and PreparedStatement: SQL runs through the connection's Provider. A
 * parameter set by index n is handed on under the name "n". Methods with no job here throw
 * SQLFeatureNotSupportedException.
 */
class DriverStatement implements PreparedStatement {
    private final DriverConnection connection;
    private final String sql;
    private final List<Parameter> parameters = new ArrayList<>();
    private ResultRows resultSet;
    private int updateCount = -1;
    private boolean closed;

    DriverStatement(DriverConnection connection, String sql) {
        this.connection = connection;
        this.sql = sql;
    }

    private void set(int index, Object value) {
        parameters.removeIf(p -> p.name.equals(String.valueOf(index)));
        parameters.add(new Parameter(String.valueOf(index), value));
    }

    /**
     * Runs the SQL; true when it gave rows.
     */
    private boolean run(String text) throws SQLException {
        if (closed) {
            throw new SQLException("The statement is closed.");
        }
        Result result = connection.provider.execute(text, parameters);
        resultSet = result instanceof ResultRows ? (ResultRows) result : null;
        updateCount = resultSet == null ? connection.provider.getAffectedRows() : -1;
        generatedKeys = connection.provider.getGeneratedKeys();
        if (resultSet != null) {
            resultSet.statement = this;
        }
        return resultSet != null;
    }

    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException("This operation is not supported by the driver.");
    }

    public ResultSet executeQuery() throws SQLException { return executeQuery(sql); }
    public int executeUpdate() throws SQLException { return executeUpdate(sql); }
    public void setNull(int a, int b) throws SQLException { set(a, null); }
    public void setBoolean(int a, boolean b) throws SQLException { set(a, b); }
    public void setByte(int a, byte b) throws SQLException { set(a, b); }
    public void setShort(int a, short b) throws SQLException { set(a, b); }
    public void setInt(int a, int b) throws SQLException { set(a, b); }
    public void setLong(int a, long b) throws SQLException { set(a, b); }
    public void setFloat(int a, float b) throws SQLException { set(a, b); }
    public void setDouble(int a, double b) throws SQLException { set(a, b); }
    public void setBigDecimal(int a, BigDecimal b) throws SQLException { set(a, b); }
    public void setString(int a, String b) throws SQLException { set(a, b); }
    public void setBytes(int a, byte[] b) throws SQLException { set(a, b); }
    public void setDate(int a, Date b) throws SQLException { set(a, b); }
    public void setTime(int a, Time b) throws SQLException { set(a, b); }
    public void setTimestamp(int a, Timestamp b) throws SQLException { set(a, b); }
    public void setAsciiStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void setUnicodeStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void clearParameters() throws SQLException { parameters.clear(); }
    public void setObject(int a, Object b, int c) throws SQLException { throw unsupported(); }
    public void setObject(int a, Object b) throws SQLException { set(a, b); }
    public boolean execute() throws SQLException { return execute(sql); }
    public void addBatch() throws SQLException { throw unsupported(); }
    public void setCharacterStream(int a, Reader b, int c) throws SQLException { throw unsupported(); }
    public void setRef(int a, Ref b) throws SQLException { throw unsupported(); }
    public void setBlob(int a, Blob b) throws SQLException { throw unsupported(); }
    public void setClob(int a, Clob b) throws SQLException { throw unsupported(); }
    public void setArray(int a, Array b) throws SQLException { throw unsupported(); }
    public ResultSetMetaData getMetaData() throws SQLException { throw unsupported(); }
    public void setDate(int a, Date b, Calendar c) throws SQLException { throw unsupported(); }
    public void setTime(int a, Time b, Calendar c) throws SQLException { throw unsupported(); }
    public void setTimestamp(int a, Timestamp b, Calendar c) throws SQLException { throw unsupported(); }
    public void setNull(int a, int b, String c) throws SQLException { throw unsupported(); }
    public void setURL(int a, URL b) throws SQLException { throw unsupported(); }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw unsupported(); }
    public void setRowId(int a, RowId b) throws SQLException { throw unsupported(); }
    public void setNString(int a, String b) throws SQLException { set(a, b); }
    public void setNCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setNClob(int a, NClob b) throws SQLException { throw unsupported(); }
    public void setClob(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setBlob(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void setNClob(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setSQLXML(int a, SQLXML b) throws SQLException { throw unsupported(); }
    public void setObject(int a, Object b, int c, int d) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int a, Reader b) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(int a, Reader b) throws SQLException { throw unsupported(); }
    public void setClob(int a, Reader b) throws SQLException { throw unsupported(); }
    public void setBlob(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void setNClob(int a, Reader b) throws SQLException { throw unsupported(); }
    public ResultSet executeQuery(String a) throws SQLException { if (!execute(a)) throw new SQLException("The statement gave no rows."); return resultSet; }
    public int executeUpdate(String a) throws SQLException { if (execute(a)) throw new SQLException("The statement gave rows, not an update count."); return updateCount; }
    public void close() throws SQLException { closed = true; }
    public int getMaxFieldSize() throws SQLException { throw unsupported(); }
    public void setMaxFieldSize(int a) throws SQLException { throw unsupported(); }
    public int getMaxRows() throws SQLException { return 0; }
    public void setMaxRows(int a) throws SQLException { throw unsupported(); }
    public void setEscapeProcessing(boolean a) throws SQLException { throw unsupported(); }
    public int getQueryTimeout() throws SQLException { return 0; }
    public void setQueryTimeout(int a) throws SQLException { throw unsupported(); }
    public void cancel() throws SQLException { throw unsupported(); }
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public void setCursorName(String a) throws SQLException { throw unsupported(); }
    public boolean execute(String a) throws SQLException { return run(a); }
    public ResultSet getResultSet() throws SQLException { return resultSet; }
    public int getUpdateCount() throws SQLException { return updateCount; }
    public boolean getMoreResults() throws SQLException { resultSet = null; updateCount = -1; return false; }
    public void setFetchDirection(int a) throws SQLException { throw unsupported(); }
    public int getFetchDirection() throws SQLException { return ResultSet.FETCH_FORWARD; }
    public void setFetchSize(int a) throws SQLException { }
    public int getFetchSize() throws SQLException { return 0; }
    public int getResultSetConcurrency() throws SQLException { return ResultSet.CONCUR_READ_ONLY; }
    public int getResultSetType() throws SQLException { return ResultSet.TYPE_FORWARD_ONLY; }
    public void addBatch(String a) throws SQLException { throw unsupported(); }
    public void clearBatch() throws SQLException { throw unsupported(); }
    public int[] executeBatch() throws SQLException { throw unsupported(); }
    public Connection getConnection() throws SQLException { return connection; }
    public boolean getMoreResults(int a) throws SQLException { throw unsupported(); }
    public ResultSet getGeneratedKeys() throws SQLException { return generatedKeys != null ? generatedKeys : new ResultRows(new String[0], new int[0], new ArrayList<>()); }
    public int executeUpdate(String a, int b) throws SQLException { return executeUpdate(a); }
    public int executeUpdate(String a, int[] b) throws SQLException { throw unsupported(); }
    public int executeUpdate(String a, String[] b) throws SQLException { throw unsupported(); }
    public boolean execute(String a, int b) throws SQLException { throw unsupported(); }
    public boolean execute(String a, int[] b) throws SQLException { throw unsupported(); }
    public boolean execute(String a, String[] b) throws SQLException { throw unsupported(); }
    public int getResultSetHoldability() throws SQLException { throw unsupported(); }
    public boolean isClosed() throws SQLException { return closed; }
    public void setPoolable(boolean a) throws SQLException { throw unsupported(); }
    public boolean isPoolable() throws SQLException { throw unsupported(); }
    public void closeOnCompletion() throws SQLException { throw unsupported(); }
    public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }

    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw unsupported(); }

    private ResultRows generatedKeys;
}
