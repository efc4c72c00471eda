/*
 * Runs SQL through the connection's provider with the parameters set by index, and keeps the rows,
 * update count and generated keys of the last execution for the getters to return. Every execute
 * path, with the stored SQL or an explicit string, goes through run. run reads the affected rows
 * and generated keys from the provider right after executing, so these reads depend on that order.
 * Parameters are not cleared by running, so they carry over to the next execution until they are
 * replaced or cleared. Closing only sets a flag that run checks, and the getters still answer
 * afterwards.
 */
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
    /**
     * The owner: its provider runs every statement, and getConnection returns it.
     */
    private final DriverConnection connection;
    /**
     * Used only by the execute methods that take no SQL; the String overloads ignore it and run
     * their own text.
     */
    private final String sql;
    /**
     * Holds at most one entry per index, because set removes the old entry first; the order is
     * that of each index's latest setting, e.g. setInt(2), setInt(1), setInt(2) leaves names "1",
     * "2".
     */
    private final List<Parameter> parameters = new ArrayList<>();
    /**
     * Null before any run, when the last run gave no rows, or after getMoreResults.
     */
    private ResultRows resultSet;
    /**
     * -1 before any run, when the last run gave rows, or after getMoreResults.
     */
    private int updateCount = -1;
    /**
     * Checked only by run; getters and setters keep working after close.
     */
    private boolean closed;

    DriverStatement(DriverConnection connection, String sql) {
        this.connection = connection;
        this.sql = sql;
    }

    /**
     * The index is not range-checked; any int is stored under its decimal text, e.g. index 0 under
     * "0". A null value is kept as an entry with a null value rather than being dropped.
     */
    private void set(int index, Object value) {
        parameters.removeIf(p -> p.name.equals(String.valueOf(index)));
        parameters.add(new Parameter(String.valueOf(index), value));
    }

    /**
     * Runs the SQL; true when it gave rows.
     */
    private boolean run(String text) throws SQLException {
        // Checked before anything reaches the provider, so a closed statement sends no SQL.
        if (closed) {
            throw new SQLException("The statement is closed.");
        }
        // The provider gets the list as it stands, including values left from an earlier run.
        Result result = connection.provider.execute(text, parameters);
        // Only ResultRows counts as rows; any other Result, such as an EmptyResult, makes this a
        // no-rows run.
        resultSet = result instanceof ResultRows ? (ResultRows) result : null;
        // Read after execute, so the provider reports this run's count; a run with rows never asks
        // for it.
        updateCount = resultSet == null ? connection.provider.getAffectedRows() : -1;
        // Replaced on every run, so keys from an earlier insert are lost once another statement
        // runs; may be null.
        generatedKeys = connection.provider.getGeneratedKeys();
        if (resultSet != null) {
            // Links the returned rows back to the statement that produced them.
            resultSet.statement = this;
        }
        return resultSet != null;
    }

    /**
     * Returns rather than throws, so each caller writes "throw unsupported()" and all share one
     * message.
     */
    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException("This operation is not supported by the driver.");
    }

    /**
     * Goes through executeQuery(String) with the stored text, so the same checks apply.
     */
    public ResultSet executeQuery() throws SQLException { return executeQuery(sql); }
    public int executeUpdate() throws SQLException { return executeUpdate(sql); }
    /**
     * The SQL type is dropped; only a null value is stored for the index.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException { set(parameterIndex, null); }
    public void setBoolean(int parameterIndex, boolean x) throws SQLException { set(parameterIndex, x); }
    public void setByte(int parameterIndex, byte x) throws SQLException { set(parameterIndex, x); }
    public void setShort(int parameterIndex, short x) throws SQLException { set(parameterIndex, x); }
    public void setInt(int parameterIndex, int x) throws SQLException { set(parameterIndex, x); }
    public void setLong(int parameterIndex, long x) throws SQLException { set(parameterIndex, x); }
    public void setFloat(int parameterIndex, float x) throws SQLException { set(parameterIndex, x); }
    public void setDouble(int parameterIndex, double x) throws SQLException { set(parameterIndex, x); }
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { set(parameterIndex, x); }
    public void setString(int parameterIndex, String x) throws SQLException { set(parameterIndex, x); }
    public void setBytes(int parameterIndex, byte[] x) throws SQLException { set(parameterIndex, x); }
    public void setDate(int parameterIndex, Date x) throws SQLException { set(parameterIndex, x); }
    public void setTime(int parameterIndex, Time x) throws SQLException { set(parameterIndex, x); }
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { set(parameterIndex, x); }
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
    /**
     * Later runs pass an empty list until new values are set.
     */
    public void clearParameters() throws SQLException { parameters.clear(); }
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { throw unsupported(); }
    /**
     * The object is stored as given, with no conversion.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException { set(parameterIndex, x); }
    public boolean execute() throws SQLException { return execute(sql); }
    public void addBatch() throws SQLException { throw unsupported(); }
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException { throw unsupported(); }
    public void setRef(int parameterIndex, Ref x) throws SQLException { throw unsupported(); }
    public void setBlob(int parameterIndex, Blob x) throws SQLException { throw unsupported(); }
    public void setClob(int parameterIndex, Clob x) throws SQLException { throw unsupported(); }
    public void setArray(int parameterIndex, Array x) throws SQLException { throw unsupported(); }
    public ResultSetMetaData getMetaData() throws SQLException { throw unsupported(); }
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { throw unsupported(); }
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { throw unsupported(); }
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { throw unsupported(); }
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { throw unsupported(); }
    public void setURL(int parameterIndex, URL x) throws SQLException { throw unsupported(); }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw unsupported(); }
    public void setRowId(int parameterIndex, RowId x) throws SQLException { throw unsupported(); }
    /**
     * Stored exactly like setString.
     */
    public void setNString(int parameterIndex, String value) throws SQLException { set(parameterIndex, value); }
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { throw unsupported(); }
    public void setNClob(int parameterIndex, NClob value) throws SQLException { throw unsupported(); }
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { throw unsupported(); }
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { throw unsupported(); }
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { throw unsupported(); }
    public void setClob(int parameterIndex, Reader reader) throws SQLException { throw unsupported(); }
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { throw unsupported(); }
    public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw unsupported(); }
    /**
     * The SQL has already run when the no-rows check fails, so an UPDATE sent here changes data
     * and then throws.
     */
    public ResultSet executeQuery(String sql) throws SQLException { if (!execute(sql)) throw new SQLException("The statement gave no rows."); return resultSet; }
    /**
     * Likewise the query runs before the exception, and its rows stay available through
     * getResultSet.
     */
    public int executeUpdate(String sql) throws SQLException { if (execute(sql)) throw new SQLException("The statement gave rows, not an update count."); return updateCount; }
    /**
     * Only marks the statement; the last result set is left as it is, and calling close twice is
     * harmless.
     */
    public void close() throws SQLException { closed = true; }
    public int getMaxFieldSize() throws SQLException { throw unsupported(); }
    public void setMaxFieldSize(int max) throws SQLException { throw unsupported(); }
    /**
     * Under the JDBC contract, 0 means no limit on rows.
     */
    public int getMaxRows() throws SQLException { return 0; }
    public void setMaxRows(int max) throws SQLException { throw unsupported(); }
    public void setEscapeProcessing(boolean enable) throws SQLException { throw unsupported(); }
    /**
     * Under the JDBC contract, 0 means no timeout.
     */
    public int getQueryTimeout() throws SQLException { return 0; }
    public void setQueryTimeout(int seconds) throws SQLException { throw unsupported(); }
    public void cancel() throws SQLException { throw unsupported(); }
    /**
     * No warnings are ever collected, so this is always null.
     */
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public void setCursorName(String name) throws SQLException { throw unsupported(); }
    /**
     * Runs the given text with the current parameters; the stored SQL is not used.
     */
    public boolean execute(String sql) throws SQLException { return run(sql); }
    public ResultSet getResultSet() throws SQLException { return resultSet; }
    public int getUpdateCount() throws SQLException { return updateCount; }
    /**
     * Drops the current result; returning false with an update count of -1 tells JDBC callers
     * there are no more results. Generated keys are kept.
     */
    public boolean getMoreResults() throws SQLException { resultSet = null; updateCount = -1; return false; }
    public void setFetchDirection(int direction) throws SQLException { throw unsupported(); }
    public int getFetchDirection() throws SQLException { return ResultSet.FETCH_FORWARD; }
    /**
     * Accepted and ignored; getFetchSize stays 0.
     */
    public void setFetchSize(int rows) throws SQLException { }
    public int getFetchSize() throws SQLException { return 0; }
    public int getResultSetConcurrency() throws SQLException { return ResultSet.CONCUR_READ_ONLY; }
    public int getResultSetType() throws SQLException { return ResultSet.TYPE_FORWARD_ONLY; }
    public void addBatch(String sql) throws SQLException { throw unsupported(); }
    public void clearBatch() throws SQLException { throw unsupported(); }
    public int[] executeBatch() throws SQLException { throw unsupported(); }
    public Connection getConnection() throws SQLException { return connection; }
    public boolean getMoreResults(int current) throws SQLException { throw unsupported(); }
    /**
     * When the provider gave no keys, returns an empty ResultRows with no columns, so callers
     * never get null.
     */
    public ResultSet getGeneratedKeys() throws SQLException { return generatedKeys != null ? generatedKeys : new ResultRows(new String[0], new int[0], new ArrayList<>()); }
    /**
     * The flag is ignored because keys are collected after every run anyway. The execute overload
     * with the same flag throws instead.
     */
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { return executeUpdate(sql); }
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
    public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    public boolean execute(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    public int getResultSetHoldability() throws SQLException { throw unsupported(); }
    public boolean isClosed() throws SQLException { return closed; }
    public void setPoolable(boolean poolable) throws SQLException { throw unsupported(); }
    public boolean isPoolable() throws SQLException { throw unsupported(); }
    public void closeOnCompletion() throws SQLException { throw unsupported(); }
    public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }

    /**
     * True for any type this object already is, such as PreparedStatement or Statement.
     */
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    /**
     * Casts only to types this object already implements; anything else gets the not-supported
     * exception.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw unsupported(); }

    /**
     * Set by run after each execution; null before the first run.
     */
    private ResultRows generatedKeys;
}
