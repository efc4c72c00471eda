/*
 * A forward-only, read-only cursor over rows held in memory as Object arrays, one per row, whose
 * positions match names and types. next moves a row index from -1 up to one past the last row.
 * Every getter goes through value, which checks the index and the 1-based column, records whether
 * the value is null for wasNull, and returns the stored object. The numeric getters all derive
 * from getBigDecimal and the date and time getters from toTimestamp, while each label overload
 * first turns the label into a column number with findColumn.
 */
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
    /**
     * The column names; their count is the column range that value accepts, and findColumn matches
     * them ignoring case.
     */
    final String[] names;
    /**
     * One java.sql.Types code per name; none of the getters here read them, since each conversion
     * follows the stored value's own class.
     */
    final int[] types;
    /**
     * Each array holds one row's values in column order, array index 0 for column 1. The
     * constructor keeps the list it is given rather than a copy, so later changes to that list
     * show through the cursor.
     */
    final List<Object[]> rows;
    /**
     * Returned by getStatement; it stays null unless code in the package assigns it.
     */
    Statement statement;
    /**
     * The cursor: -1 before the first row, 0 to size-1 on a row, and size after the last; next
     * never moves it beyond size.
     */
    private int index = -1;
    /**
     * Set on every call of value, so wasNull answers for the last column read, by number or by
     * label, including reads made inside another getter.
     */
    private boolean lastNull;
    /**
     * Set by close; next refuses to move once it is set, and isClosed reports it.
     */
    private boolean closed;

    public ResultRows(String[] names, int[] types, List<Object[]> rows) {
        this.names = names;
        this.types = types;
        this.rows = rows;
    }

    /**
     * Both checks run before the array is touched, so a cursor before the first row or after the
     * last, or a column out of range, gives an SQLException rather than an index error. With three
     * columns, column 0 or 4 is refused, and column 2 reads element 1 of the current row's array.
     */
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
        // Null passes through as null, which the cast allows, and a Timestamp is returned
        // unchanged.
        if (v == null || v instanceof Timestamp) {
            return (Timestamp) v;
        }
        // Any other java.util.Date, java.sql.Date included, keeps its millisecond instant.
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        // Everything else is read through its text, so a number or other object passes only if it
        // prints as a date.
        String text = v.toString().trim();
        try {
            // Exactly ten characters is taken as a date alone, so "2024-01-15" becomes midnight at
            // the start of that day.
            if (text.length() == 10) {
                return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
            }
            // A trailing offset or Z is parsed and then dropped rather than applied:
            // "2024-01-15T10:00:00-05:00" and "2024-01-15T10:00:00Z" both give 10:00 on the 15th.
            if (text.matches(".*([+-]\\d\\d:\\d\\d|Z)$")) {
                return Timestamp.valueOf(OffsetDateTime.parse(text).toLocalDateTime());
            }
            // Without an offset, a space between date and time is turned into T, so "2024-01-15
            // 10:00:00" gives the same value as "2024-01-15T10:00:00".
            return Timestamp.valueOf(LocalDateTime.parse(text.replace(' ', 'T')));
        } catch (RuntimeException e) {
            // Parse failures of any of the three forms are reported with the trimmed text, as an
            // SQLException the getters pass on.
            throw new SQLException("Not a date: " + text);
        }
    }

    /**
     * Returns rather than throws, so each unsupported method reads as a single throw statement.
     */
    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException("This operation is not supported by the driver.");
    }

    /**
     * With two rows the index goes -1 to 0 (true), 0 to 1 (true), 1 to 2 (false), and further
     * calls leave it at 2 and return false. An empty list moves from -1 to 0 and returns false on
     * the first call.
     */
    public boolean next() throws SQLException { if (closed) throw new SQLException("The result set is closed."); if (index < rows.size()) index++; return index < rows.size(); }
    public void close() throws SQLException { closed = true; }
    public boolean wasNull() throws SQLException { return lastNull; }
    /**
     * A Boolean prints as "true" or "false"; any other value uses its own toString.
     */
    public String getString(int columnIndex) throws SQLException { Object v = value(columnIndex); return v == null ? null : v instanceof Boolean ? ((Boolean) v ? "true" : "false") : v.toString(); }
    /**
     * A stored Boolean is returned as it is. Otherwise only the text "true" in any case, or
     * exactly "1", gives true, so "yes", "1.0" and null all give false.
     */
    public boolean getBoolean(int columnIndex) throws SQLException { Object v = value(columnIndex); return v instanceof Boolean ? (Boolean) v : v != null && (v.toString().equalsIgnoreCase("true") || v.toString().equals("1")); }
    /**
     * The narrowing casts keep the low bits of getLong: 300 read as a byte gives 44, and as a
     * short stays 300.
     */
    public byte getByte(int columnIndex) throws SQLException { return (byte) getLong(columnIndex); }
    public short getShort(int columnIndex) throws SQLException { return (short) getLong(columnIndex); }
    public int getInt(int columnIndex) throws SQLException { return (int) getLong(columnIndex); }
    /**
     * longValue drops any fraction toward zero, so 2.75 gives 2 and -2.75 gives -2; null gives 0,
     * which only wasNull tells apart from a stored zero.
     */
    public long getLong(int columnIndex) throws SQLException { BigDecimal d = getBigDecimal(columnIndex); return d == null ? 0 : d.longValue(); }
    public float getFloat(int columnIndex) throws SQLException { return (float) getDouble(columnIndex); }
    /**
     * Null gives 0 here as well, as it does for getFloat through this method.
     */
    public double getDouble(int columnIndex) throws SQLException { BigDecimal d = getBigDecimal(columnIndex); return d == null ? 0 : d.doubleValue(); }
    /**
     * Rounds half up to the scale asked for: 2.345 at scale 2 gives 2.35, and 2.344 gives 2.34.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { BigDecimal d = getBigDecimal(columnIndex); return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP); }
    /**
     * A stored byte array comes back as it is; any other value gives the UTF-8 bytes of its text.
     */
    public byte[] getBytes(int columnIndex) throws SQLException { Object v = value(columnIndex); return v == null ? null : v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8); }
    /**
     * The Date keeps the calendar day and the Time keeps the time of day of the same local
     * timestamp, so "2024-01-15T10:30:00" gives 2024-01-15 and 10:30:00.
     */
    public Date getDate(int columnIndex) throws SQLException { Timestamp t = getTimestamp(columnIndex); return t == null ? null : Date.valueOf(t.toLocalDateTime().toLocalDate()); }
    public Time getTime(int columnIndex) throws SQLException { Timestamp t = getTimestamp(columnIndex); return t == null ? null : Time.valueOf(t.toLocalDateTime().toLocalTime()); }
    public Timestamp getTimestamp(int columnIndex) throws SQLException { return toTimestamp(value(columnIndex)); }
    public InputStream getAsciiStream(int columnIndex) throws SQLException { throw unsupported(); }
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported(); }
    public InputStream getBinaryStream(int columnIndex) throws SQLException { throw unsupported(); }
    /**
     * Each label overload resolves the column first, so an unknown label raises its SQLException
     * before the cursor position is checked.
     */
    public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
    public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
    public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
    public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
    public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
    public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
    public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
    public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
    public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
    public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
    public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
    public InputStream getAsciiStream(String columnLabel) throws SQLException { throw unsupported(); }
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw unsupported(); }
    public InputStream getBinaryStream(String columnLabel) throws SQLException { throw unsupported(); }
    /**
     * No warnings are ever collected, so there is always nothing to return or clear.
     */
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public String getCursorName() throws SQLException { throw unsupported(); }
    /**
     * A new metadata object is made on each call, over this same result.
     */
    public ResultSetMetaData getMetaData() throws SQLException { return new ResultRowsMetaData(this); }
    /**
     * The stored object is returned with no conversion, so its class is whatever the rows were
     * built with.
     */
    public Object getObject(int columnIndex) throws SQLException { return value(columnIndex); }
    public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
    /**
     * Matches ignoring case and the first match wins; the result is 1-based. With names {"Id",
     * "Name"}, the label "name" gives 2.
     */
    public int findColumn(String columnLabel) throws SQLException { for (int i = 0; i < names.length; i++) if (names[i].equalsIgnoreCase(columnLabel)) return i + 1; throw new SQLException("No column named " + columnLabel + "."); }
    public Reader getCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
    public Reader getCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
    /**
     * The text is trimmed and kept at its written scale, so " 12.50 " gives 12.50; a Boolean gives
     * 1 or 0; text that is not a number raises an SQLException naming the value.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException { Object v = value(columnIndex); if (v == null) return null; if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO; try { return new BigDecimal(v.toString().trim()); } catch (NumberFormatException e) { throw new SQLException("Not a number: " + v); } }
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
    /**
     * Both position tests are false for an empty result, which has no row to be before or after.
     */
    public boolean isBeforeFirst() throws SQLException { return index < 0 && !rows.isEmpty(); }
    public boolean isAfterLast() throws SQLException { return index >= rows.size() && !rows.isEmpty(); }
    /**
     * True only after the first successful next.
     */
    public boolean isFirst() throws SQLException { return index == 0 && !rows.isEmpty(); }
    /**
     * The index >= 0 test matters for an empty result, where size-1 is -1 and equals the starting
     * index; with it, isLast stays false until next lands on the final row.
     */
    public boolean isLast() throws SQLException { return index == rows.size() - 1 && index >= 0; }
    public void beforeFirst() throws SQLException { throw unsupported(); }
    public void afterLast() throws SQLException { throw unsupported(); }
    public boolean first() throws SQLException { throw unsupported(); }
    public boolean last() throws SQLException { throw unsupported(); }
    /**
     * The 1-based row number while on a row: the second row gives 2, and before the first or after
     * the last gives 0.
     */
    public int getRow() throws SQLException { return index >= 0 && index < rows.size() ? index + 1 : 0; }
    public boolean absolute(int row) throws SQLException { throw unsupported(); }
    public boolean relative(int rows) throws SQLException { throw unsupported(); }
    public boolean previous() throws SQLException { throw unsupported(); }
    public void setFetchDirection(int direction) throws SQLException { throw unsupported(); }
    /**
     * All rows are already held in the list, so the cursor reports forward-only, read-only access
     * and ignores any fetch size it is given.
     */
    public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }
    public void setFetchSize(int rows) throws SQLException { }
    public int getFetchSize() throws SQLException { return 0; }
    public int getType() throws SQLException { return TYPE_FORWARD_ONLY; }
    public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
    public boolean rowUpdated() throws SQLException { throw unsupported(); }
    public boolean rowInserted() throws SQLException { throw unsupported(); }
    public boolean rowDeleted() throws SQLException { throw unsupported(); }
    public void updateNull(int columnIndex) throws SQLException { throw unsupported(); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw unsupported(); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw unsupported(); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw unsupported(); }
    public void updateInt(int columnIndex, int x) throws SQLException { throw unsupported(); }
    public void updateLong(int columnIndex, long x) throws SQLException { throw unsupported(); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw unsupported(); }
    public void updateDouble(int columnIndex, double x) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw unsupported(); }
    public void updateString(int columnIndex, String x) throws SQLException { throw unsupported(); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw unsupported(); }
    public void updateDate(int columnIndex, Date x) throws SQLException { throw unsupported(); }
    public void updateTime(int columnIndex, Time x) throws SQLException { throw unsupported(); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw unsupported(); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
    public void updateObject(int columnIndex, Object x) throws SQLException { throw unsupported(); }
    public void updateNull(String columnLabel) throws SQLException { throw unsupported(); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw unsupported(); }
    public void updateByte(String columnLabel, byte x) throws SQLException { throw unsupported(); }
    public void updateShort(String columnLabel, short x) throws SQLException { throw unsupported(); }
    public void updateInt(String columnLabel, int x) throws SQLException { throw unsupported(); }
    public void updateLong(String columnLabel, long x) throws SQLException { throw unsupported(); }
    public void updateFloat(String columnLabel, float x) throws SQLException { throw unsupported(); }
    public void updateDouble(String columnLabel, double x) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw unsupported(); }
    public void updateString(String columnLabel, String x) throws SQLException { throw unsupported(); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw unsupported(); }
    public void updateDate(String columnLabel, Date x) throws SQLException { throw unsupported(); }
    public void updateTime(String columnLabel, Time x) throws SQLException { throw unsupported(); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw unsupported(); }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
    public void updateObject(String columnLabel, Object x) throws SQLException { throw unsupported(); }
    public void insertRow() throws SQLException { throw unsupported(); }
    public void updateRow() throws SQLException { throw unsupported(); }
    public void deleteRow() throws SQLException { throw unsupported(); }
    public void refreshRow() throws SQLException { throw unsupported(); }
    public void cancelRowUpdates() throws SQLException { throw unsupported(); }
    public void moveToInsertRow() throws SQLException { throw unsupported(); }
    public void moveToCurrentRow() throws SQLException { throw unsupported(); }
    public Statement getStatement() throws SQLException { return statement; }
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    public Ref getRef(int columnIndex) throws SQLException { throw unsupported(); }
    public Blob getBlob(int columnIndex) throws SQLException { throw unsupported(); }
    public Clob getClob(int columnIndex) throws SQLException { throw unsupported(); }
    public Array getArray(int columnIndex) throws SQLException { throw unsupported(); }
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    public Ref getRef(String columnLabel) throws SQLException { throw unsupported(); }
    public Blob getBlob(String columnLabel) throws SQLException { throw unsupported(); }
    public Clob getClob(String columnLabel) throws SQLException { throw unsupported(); }
    public Array getArray(String columnLabel) throws SQLException { throw unsupported(); }
    public Date getDate(int columnIndex, Calendar cal) throws SQLException { throw unsupported(); }
    public Date getDate(String columnLabel, Calendar cal) throws SQLException { throw unsupported(); }
    public Time getTime(int columnIndex, Calendar cal) throws SQLException { throw unsupported(); }
    public Time getTime(String columnLabel, Calendar cal) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { throw unsupported(); }
    public URL getURL(int columnIndex) throws SQLException { throw unsupported(); }
    public URL getURL(String columnLabel) throws SQLException { throw unsupported(); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw unsupported(); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw unsupported(); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw unsupported(); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw unsupported(); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw unsupported(); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw unsupported(); }
    public void updateArray(int columnIndex, Array x) throws SQLException { throw unsupported(); }
    public void updateArray(String columnLabel, Array x) throws SQLException { throw unsupported(); }
    public RowId getRowId(int columnIndex) throws SQLException { throw unsupported(); }
    public RowId getRowId(String columnLabel) throws SQLException { throw unsupported(); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw unsupported(); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw unsupported(); }
    /**
     * Reported as a fixed value; nothing in this class acts on commits.
     */
    public int getHoldability() throws SQLException { return CLOSE_CURSORS_AT_COMMIT; }
    public boolean isClosed() throws SQLException { return closed; }
    public void updateNString(int columnIndex, String nString) throws SQLException { throw unsupported(); }
    public void updateNString(String columnLabel, String nString) throws SQLException { throw unsupported(); }
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw unsupported(); }
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw unsupported(); }
    public NClob getNClob(int columnIndex) throws SQLException { throw unsupported(); }
    public NClob getNClob(String columnLabel) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(String columnLabel) throws SQLException { throw unsupported(); }
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw unsupported(); }
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw unsupported(); }
    /**
     * National-character text needs no separate handling here, so it is the same as getString.
     */
    public String getNString(int columnIndex) throws SQLException { return getString(columnIndex); }
    public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
    public Reader getNCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw unsupported(); }
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw unsupported(); }
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw unsupported(); }
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw unsupported(); }
    public void updateClob(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
    public void updateClob(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
    public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
    public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
    /**
     * Asking for String goes through getString, so Booleans come back as "true" or "false" and
     * other values as their text. Any other type is a plain cast of the stored object, so asking
     * for Integer when a BigDecimal is stored raises ClassCastException; a null gives null for any
     * type.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { Object v = value(columnIndex); return v == null ? null : type == String.class ? type.cast(getString(columnIndex)) : type.cast(v); }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }

    /**
     * True for ResultSet, Result, this class and any other type this object is an instance of.
     */
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    /**
     * Returns this same object for any type it is an instance of, and throws the
     * unsupported-feature exception for any other.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw unsupported(); }
}
