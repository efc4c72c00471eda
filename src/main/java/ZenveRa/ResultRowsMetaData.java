/*
 * Reports column metadata for a ResultRows by reading its names and types arrays, which count from
 * 0 while JDBC columns count from 1. Each per-column method first passes the column through type,
 * so an out-of-range column throws SQLException before any answer is given. Only the type code
 * varies the type name, the Java class name and signedness. The other answers are fixed: columns
 * read as nullable-unknown, read-only, searchable and case-insensitive, with empty table, schema
 * and catalog names.
 */
package ZenveRa;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;

/**
 * The columns of a ResultRows: names, labels and java.sql.Types.
 */
class ResultRowsMetaData implements ResultSetMetaData {
    private final ResultRows rows;

    ResultRowsMetaData(ResultRows rows) {
        this.rows = rows;
    }

    /**
     * Bounds come from names.length, so types must be at least as long as names. Column 0, or the
     * column count plus one, throws "No column n.".
     */
    private int type(int column) throws SQLException {
        if (column < 1 || column > rows.names.length) {
            throw new SQLException("No column " + column + ".");
        }
        return rows.types[column - 1];
    }

    public int getColumnCount() { return rows.names.length; }
    public String getColumnName(int column) throws SQLException { type(column); return rows.names[column - 1]; }
    public String getColumnLabel(int column) throws SQLException { return getColumnName(column); }
    public int getColumnType(int column) throws SQLException { return type(column); }
    /**
     * JDBCType.valueOf throws IllegalArgumentException, not SQLException, for a code that has no
     * JDBCType constant.
     */
    public String getColumnTypeName(int column) throws SQLException { return JDBCType.valueOf(type(column)).getName(); }
    /**
     * Any code not listed, such as VARCHAR, falls to java.lang.String, and both BIT and BOOLEAN
     * map to java.lang.Boolean.
     */
    public String getColumnClassName(int column) throws SQLException {
        switch (type(column)) {
            case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.DOUBLE: return Double.class.getName();
            case Types.DECIMAL: return java.math.BigDecimal.class.getName();
            case Types.BOOLEAN: case Types.BIT: return Boolean.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
            default: return String.class.getName();
        }
    }
    public int isNullable(int column) throws SQLException { type(column); return columnNullableUnknown; }
    public boolean isAutoIncrement(int column) throws SQLException { type(column); return false; }
    public boolean isCaseSensitive(int column) throws SQLException { type(column); return false; }
    public boolean isSearchable(int column) throws SQLException { type(column); return true; }
    public boolean isCurrency(int column) throws SQLException { type(column); return false; }
    public boolean isSigned(int column) throws SQLException {
        int t = type(column);
        // Only these four codes count as signed, so a SMALLINT or REAL column reports false.
        return t == Types.INTEGER || t == Types.BIGINT || t == Types.DOUBLE || t == Types.DECIMAL;
    }
    public int getColumnDisplaySize(int column) throws SQLException { type(column); return 2000; }
    public int getPrecision(int column) throws SQLException { type(column); return 0; }
    public int getScale(int column) throws SQLException { type(column); return 0; }
    public String getSchemaName(int column) throws SQLException { type(column); return ""; }
    public String getTableName(int column) throws SQLException { type(column); return ""; }
    public String getCatalogName(int column) throws SQLException { type(column); return ""; }
    public boolean isReadOnly(int column) throws SQLException { type(column); return true; }
    public boolean isWritable(int column) throws SQLException { type(column); return false; }
    public boolean isDefinitelyWritable(int column) throws SQLException { type(column); return false; }
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    /**
     * Returns this object cast to iface only when it is already an instance, which matches
     * isWrapperFor.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLFeatureNotSupportedException("Not a wrapper of " + iface.getName());
    }
}
