package ZenveRa;

import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The driver's java.sql.Connection over one Provider. Methods with no job here throw
 * SQLFeatureNotSupportedException.
 */
class DriverConnection implements Connection {
    final Provider provider;
    private boolean closed;

    DriverConnection(Provider provider) {
        this.provider = provider;
    }

    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException("This operation is not supported by the driver.");
    }

    public Statement createStatement() throws SQLException { return new DriverStatement(this, null); }
    public PreparedStatement prepareStatement(String a) throws SQLException { return new DriverStatement(this, a); }
    public CallableStatement prepareCall(String a) throws SQLException { throw unsupported(); }
    public String nativeSQL(String a) throws SQLException { throw unsupported(); }
    public void setAutoCommit(boolean a) throws SQLException { throw unsupported(); }
    public boolean getAutoCommit() throws SQLException { return true; }
    public void commit() throws SQLException { throw unsupported(); }
    public void rollback() throws SQLException { throw unsupported(); }
    public void close() throws SQLException { closed = true; }
    public boolean isClosed() throws SQLException { return closed; }
    public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
    public void setReadOnly(boolean a) throws SQLException { throw unsupported(); }
    public boolean isReadOnly() throws SQLException { throw unsupported(); }
    public void setCatalog(String a) throws SQLException { throw unsupported(); }
    public String getCatalog() throws SQLException { throw unsupported(); }
    public void setTransactionIsolation(int a) throws SQLException { throw unsupported(); }
    public int getTransactionIsolation() throws SQLException { throw unsupported(); }
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public Statement createStatement(int a, int b) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String a, int b, int c) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String a, int b, int c) throws SQLException { throw unsupported(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
    public void setTypeMap(Map<String, Class<?>> a) throws SQLException { throw unsupported(); }
    public void setHoldability(int a) throws SQLException { throw unsupported(); }
    public int getHoldability() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint(String a) throws SQLException { throw unsupported(); }
    public void rollback(Savepoint a) throws SQLException { throw unsupported(); }
    public void releaseSavepoint(Savepoint a) throws SQLException { throw unsupported(); }
    public Statement createStatement(int a, int b, int c) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String a, int b, int c, int d) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String a, int b, int c, int d) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String a, int b) throws SQLException { return new DriverStatement(this, a); }
    public PreparedStatement prepareStatement(String a, int[] b) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String a, String[] b) throws SQLException { throw unsupported(); }
    public Clob createClob() throws SQLException { throw unsupported(); }
    public Blob createBlob() throws SQLException { throw unsupported(); }
    public NClob createNClob() throws SQLException { throw unsupported(); }
    public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
    public boolean isValid(int a) throws SQLException { return !closed; }
    public void setClientInfo(String a, String b) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setClientInfo(Properties a) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public String getClientInfo(String a) throws SQLException { throw unsupported(); }
    public Properties getClientInfo() throws SQLException { throw unsupported(); }
    public Array createArrayOf(String a, Object[] b) throws SQLException { throw unsupported(); }
    public Struct createStruct(String a, Object[] b) throws SQLException { throw unsupported(); }
    public void setSchema(String a) throws SQLException { throw unsupported(); }
    public String getSchema() throws SQLException { throw unsupported(); }
    public void abort(Executor a) throws SQLException { throw unsupported(); }
    public void setNetworkTimeout(Executor a, int b) throws SQLException { throw unsupported(); }
    public int getNetworkTimeout() throws SQLException { throw unsupported(); }
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw unsupported(); }
}
