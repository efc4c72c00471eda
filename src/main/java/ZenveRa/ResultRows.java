package ZenveRa;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Rows of a statement, read forward; it is the JDBC ResultSet the driver hands out. Columns are
 * named and typed (java.sql.Types); values are kept as the driver read them and converted by the
 * getters. Methods with no job here throw SQLFeatureNotSupportedException.
 */
public class ResultRows extends Result implements ResultSet {
    final String[] names;
    final int[] types;
    final List<Object[]> rows;
    Statement statement;
    private int index = -1;
    private boolean lastNull;
    private boolean closed;

    public ResultRows(String[] names, int[] types, List<Object[]> rows) {
        this.names = names;
        this.types = types;
        this.rows = rows;
    }

    private Object value(int column) throws SQLException {
        if (index < 0 || index >= rows.size()) {
            throw new SQLException("The result set has no current row.");
        }
        if (column < 1 || column > names.length) {
            throw new SQLException("No column " + column + ".");
        }
        Object v = rows.get(index)[column - 1];
        lastNull = v == null;
        return v;
    }

    /**
     * Timestamps, dates and qbXML date texts (2024-01-15, 2024-01-15T10:00:00, with or without an
     * offset).
     */
    static Timestamp toTimestamp(Object v) throws SQLException {
        if (v == null || v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        String text = v.toString().trim();
        try {
            if (text.length() == 10) {
                return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
            }
            if (text.matches(".*([+-]\\d\\d:\\d\\d|Z)$")) {
                return Timestamp.valueOf(OffsetDateTime.parse(text).toLocalDateTime());
            }
            return Timestamp.valueOf(LocalDateTime.parse(text.replace(' ', 'T')));
        } catch (RuntimeException e) {
            throw new SQLException("Not a date: " + text);
        }
    }

    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException("This operation is not supported by the driver.");
    }

    public boolean next() throws SQLException { if (closed) throw new SQLException("The result set is closed."); if (index < rows.size()) index++; return index < rows.size(); }
    public void close() throws SQLException { closed = true; }
    public boolean wasNull() throws SQLException { return lastNull; }
    public String getString(int a) throws SQLException { Object v = value(a); return v == null ? null : v instanceof Boolean ? ((Boolean) v ? "true" : "false") : v.toString(); }
    public boolean getBoolean(int a) throws SQLException { Object v = value(a); return v instanceof Boolean ? (Boolean) v : v != null && (v.toString().equalsIgnoreCase("true") || v.toString().equals("1")); }
    public byte getByte(int a) throws SQLException { return (byte) getLong(a); }
    public short getShort(int a) throws SQLException { return (short) getLong(a); }
    public int getInt(int a) throws SQLException { return (int) getLong(a); }
    public long getLong(int a) throws SQLException { BigDecimal d = getBigDecimal(a); return d == null ? 0 : d.longValue(); }
    public float getFloat(int a) throws SQLException { return (float) getDouble(a); }
    public double getDouble(int a) throws SQLException { BigDecimal d = getBigDecimal(a); return d == null ? 0 : d.doubleValue(); }
    public BigDecimal getBigDecimal(int a, int b) throws SQLException { BigDecimal d = getBigDecimal(a); return d == null ? null : d.setScale(b, RoundingMode.HALF_UP); }
    public byte[] getBytes(int a) throws SQLException { Object v = value(a); return v == null ? null : v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8); }
    public Date getDate(int a) throws SQLException { Timestamp t = getTimestamp(a); return t == null ? null : Date.valueOf(t.toLocalDateTime().toLocalDate()); }
    public Time getTime(int a) throws SQLException { Timestamp t = getTimestamp(a); return t == null ? null : Time.valueOf(t.toLocalDateTime().toLocalTime()); }
    public Timestamp getTimestamp(int a) throws SQLException { return toTimestamp(value(a)); }
    public InputStream getAsciiStream(int a) throws SQLException { throw unsupported(); }
    public InputStream getUnicodeStream(int a) throws SQLException { throw unsupported(); }
    public InputStream getBinaryStream(int a) throws SQLException { throw unsupported(); }
    public String getString(String a) throws SQLException { return getString(findColumn(a)); }
    public boolean getBoolean(String a) throws SQLException { return getBoolean(findColumn(a)); }
    public byte getByte(String a) throws SQLException { return getByte(findColumn(a)); }
    public short getShort(String a) throws SQLException { return getShort(findColumn(a)); }
    public int getInt(String a) throws SQLException { return getInt(findColumn(a)); }
    public long getLong(String a) throws SQLException { return getLong(findColumn(a)); }
    public float getFloat(String a) throws SQLException { return getFloat(findColumn(a)); }
    public double getDouble(String a) throws SQLException { return getDouble(findColumn(a)); }
    public BigDecimal getBigDecimal(String a, int b) throws SQLException { return getBigDecimal(findColumn(a), b); }
    public byte[] getBytes(String a) throws SQLException { return getBytes(findColumn(a)); }
    public Date getDate(String a) throws SQLException { return getDate(findColumn(a)); }
    public Time getTime(String a) throws SQLException { return getTime(findColumn(a)); }
    public Timestamp getTimestamp(String a) throws SQLException { return getTimestamp(findColumn(a)); }
    public InputStream getAsciiStream(String a) throws SQLException { throw unsupported(); }
    public InputStream getUnicodeStream(String a) throws SQLException { throw unsupported(); }
    public InputStream getBinaryStream(String a) throws SQLException { throw unsupported(); }
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public String getCursorName() throws SQLException { throw unsupported(); }
    public ResultSetMetaData getMetaData() throws SQLException { return new ResultRowsMetaData(this); }
    public Object getObject(int a) throws SQLException { return value(a); }
    public Object getObject(String a) throws SQLException { return getObject(findColumn(a)); }
    public int findColumn(String a) throws SQLException { for (int i = 0; i < names.length; i++) if (names[i].equalsIgnoreCase(a)) return i + 1; throw new SQLException("No column named " + a + "."); }
    public Reader getCharacterStream(int a) throws SQLException { throw unsupported(); }
    public Reader getCharacterStream(String a) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(int a) throws SQLException { Object v = value(a); if (v == null) return null; if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO; try { return new BigDecimal(v.toString().trim()); } catch (NumberFormatException e) { throw new SQLException("Not a number: " + v); } }
    public BigDecimal getBigDecimal(String a) throws SQLException { return getBigDecimal(findColumn(a)); }
    public boolean isBeforeFirst() throws SQLException { return index < 0 && !rows.isEmpty(); }
    public boolean isAfterLast() throws SQLException { return index >= rows.size() && !rows.isEmpty(); }
    public boolean isFirst() throws SQLException { return index == 0 && !rows.isEmpty(); }
    public boolean isLast() throws SQLException { return index == rows.size() - 1 && index >= 0; }
    public void beforeFirst() throws SQLException { throw unsupported(); }
    public void afterLast() throws SQLException { throw unsupported(); }
    public boolean first() throws SQLException { throw unsupported(); }
    public boolean last() throws SQLException { throw unsupported(); }
    public int getRow() throws SQLException { return index >= 0 && index < rows.size() ? index + 1 : 0; }
    public boolean absolute(int a) throws SQLException { throw unsupported(); }
    public boolean relative(int a) throws SQLException { throw unsupported(); }
    public boolean previous() throws SQLException { throw unsupported(); }
    public void setFetchDirection(int a) throws SQLException { throw unsupported(); }
    public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }
    public void setFetchSize(int a) throws SQLException { }
    public int getFetchSize() throws SQLException { return 0; }
    public int getType() throws SQLException { return TYPE_FORWARD_ONLY; }
    public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
    public boolean rowUpdated() throws SQLException { throw unsupported(); }
    public boolean rowInserted() throws SQLException { throw unsupported(); }
    public boolean rowDeleted() throws SQLException { throw unsupported(); }
    public void updateNull(int a) throws SQLException { throw unsupported(); }
    public void updateBoolean(int a, boolean b) throws SQLException { throw unsupported(); }
    public void updateByte(int a, byte b) throws SQLException { throw unsupported(); }
    public void updateShort(int a, short b) throws SQLException { throw unsupported(); }
    public void updateInt(int a, int b) throws SQLException { throw unsupported(); }
    public void updateLong(int a, long b) throws SQLException { throw unsupported(); }
    public void updateFloat(int a, float b) throws SQLException { throw unsupported(); }
    public void updateDouble(int a, double b) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(int a, BigDecimal b) throws SQLException { throw unsupported(); }
    public void updateString(int a, String b) throws SQLException { throw unsupported(); }
    public void updateBytes(int a, byte[] b) throws SQLException { throw unsupported(); }
    public void updateDate(int a, Date b) throws SQLException { throw unsupported(); }
    public void updateTime(int a, Time b) throws SQLException { throw unsupported(); }
    public void updateTimestamp(int a, Timestamp b) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a, Reader b, int c) throws SQLException { throw unsupported(); }
    public void updateObject(int a, Object b, int c) throws SQLException { throw unsupported(); }
    public void updateObject(int a, Object b) throws SQLException { throw unsupported(); }
    public void updateNull(String a) throws SQLException { throw unsupported(); }
    public void updateBoolean(String a, boolean b) throws SQLException { throw unsupported(); }
    public void updateByte(String a, byte b) throws SQLException { throw unsupported(); }
    public void updateShort(String a, short b) throws SQLException { throw unsupported(); }
    public void updateInt(String a, int b) throws SQLException { throw unsupported(); }
    public void updateLong(String a, long b) throws SQLException { throw unsupported(); }
    public void updateFloat(String a, float b) throws SQLException { throw unsupported(); }
    public void updateDouble(String a, double b) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(String a, BigDecimal b) throws SQLException { throw unsupported(); }
    public void updateString(String a, String b) throws SQLException { throw unsupported(); }
    public void updateBytes(String a, byte[] b) throws SQLException { throw unsupported(); }
    public void updateDate(String a, Date b) throws SQLException { throw unsupported(); }
    public void updateTime(String a, Time b) throws SQLException { throw unsupported(); }
    public void updateTimestamp(String a, Timestamp b) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a, Reader b, int c) throws SQLException { throw unsupported(); }
    public void updateObject(String a, Object b, int c) throws SQLException { throw unsupported(); }
    public void updateObject(String a, Object b) throws SQLException { throw unsupported(); }
    public void insertRow() throws SQLException { throw unsupported(); }
    public void updateRow() throws SQLException { throw unsupported(); }
    public void deleteRow() throws SQLException { throw unsupported(); }
    public void refreshRow() throws SQLException { throw unsupported(); }
    public void cancelRowUpdates() throws SQLException { throw unsupported(); }
    public void moveToInsertRow() throws SQLException { throw unsupported(); }
    public void moveToCurrentRow() throws SQLException { throw unsupported(); }
    public Statement getStatement() throws SQLException { return statement; }
    public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { throw unsupported(); }
    public Ref getRef(int a) throws SQLException { throw unsupported(); }
    public Blob getBlob(int a) throws SQLException { throw unsupported(); }
    public Clob getClob(int a) throws SQLException { throw unsupported(); }
    public Array getArray(int a) throws SQLException { throw unsupported(); }
    public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { throw unsupported(); }
    public Ref getRef(String a) throws SQLException { throw unsupported(); }
    public Blob getBlob(String a) throws SQLException { throw unsupported(); }
    public Clob getClob(String a) throws SQLException { throw unsupported(); }
    public Array getArray(String a) throws SQLException { throw unsupported(); }
    public Date getDate(int a, Calendar b) throws SQLException { throw unsupported(); }
    public Date getDate(String a, Calendar b) throws SQLException { throw unsupported(); }
    public Time getTime(int a, Calendar b) throws SQLException { throw unsupported(); }
    public Time getTime(String a, Calendar b) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(int a, Calendar b) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String a, Calendar b) throws SQLException { throw unsupported(); }
    public URL getURL(int a) throws SQLException { throw unsupported(); }
    public URL getURL(String a) throws SQLException { throw unsupported(); }
    public void updateRef(int a, Ref b) throws SQLException { throw unsupported(); }
    public void updateRef(String a, Ref b) throws SQLException { throw unsupported(); }
    public void updateBlob(int a, Blob b) throws SQLException { throw unsupported(); }
    public void updateBlob(String a, Blob b) throws SQLException { throw unsupported(); }
    public void updateClob(int a, Clob b) throws SQLException { throw unsupported(); }
    public void updateClob(String a, Clob b) throws SQLException { throw unsupported(); }
    public void updateArray(int a, Array b) throws SQLException { throw unsupported(); }
    public void updateArray(String a, Array b) throws SQLException { throw unsupported(); }
    public RowId getRowId(int a) throws SQLException { throw unsupported(); }
    public RowId getRowId(String a) throws SQLException { throw unsupported(); }
    public void updateRowId(int a, RowId b) throws SQLException { throw unsupported(); }
    public void updateRowId(String a, RowId b) throws SQLException { throw unsupported(); }
    public int getHoldability() throws SQLException { return CLOSE_CURSORS_AT_COMMIT; }
    public boolean isClosed() throws SQLException { return closed; }
    public void updateNString(int a, String b) throws SQLException { throw unsupported(); }
    public void updateNString(String a, String b) throws SQLException { throw unsupported(); }
    public void updateNClob(int a, NClob b) throws SQLException { throw unsupported(); }
    public void updateNClob(String a, NClob b) throws SQLException { throw unsupported(); }
    public NClob getNClob(int a) throws SQLException { throw unsupported(); }
    public NClob getNClob(String a) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(int a) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(String a) throws SQLException { throw unsupported(); }
    public void updateSQLXML(int a, SQLXML b) throws SQLException { throw unsupported(); }
    public void updateSQLXML(String a, SQLXML b) throws SQLException { throw unsupported(); }
    public String getNString(int a) throws SQLException { return getString(a); }
    public String getNString(String a) throws SQLException { return getNString(findColumn(a)); }
    public Reader getNCharacterStream(int a) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(String a) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateBlob(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateBlob(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateClob(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateClob(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateNClob(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateNClob(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int a, Reader b) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String a, Reader b) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a, Reader b) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a, Reader b) throws SQLException { throw unsupported(); }
    public void updateBlob(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateBlob(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateClob(int a, Reader b) throws SQLException { throw unsupported(); }
    public void updateClob(String a, Reader b) throws SQLException { throw unsupported(); }
    public void updateNClob(int a, Reader b) throws SQLException { throw unsupported(); }
    public void updateNClob(String a, Reader b) throws SQLException { throw unsupported(); }
    public <T> T getObject(int a, Class<T> b) throws SQLException { Object v = value(a); return v == null ? null : b == String.class ? b.cast(getString(a)) : b.cast(v); }
    public <T> T getObject(String a, Class<T> b) throws SQLException { return getObject(findColumn(a), b); }

    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw unsupported(); }
}
