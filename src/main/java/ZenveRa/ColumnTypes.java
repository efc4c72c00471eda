package ZenveRa;

import java.sql.Types;

/**
 * The TDS types the daemon sends, each for the java.sql.Types codes it carries: its TDS type
 * byte, its length in bytes (0xFFFF: NVARCHAR(MAX), sent in chunks), precision and scale.
 */
public enum ColumnTypes {
    INT(Types.INTEGER, 0x26, 4, 10, 0),
    BIGINT(Types.BIGINT, 0x26, 8, 19, 0),
    BIT(Types.BOOLEAN, 0x68, 1, 1, 0),
    FLOAT(Types.DOUBLE, 0x6D, 8, 15, 0),
    DECIMAL(Types.DECIMAL, 0x6A, 17, 38, 0),
    DATE(Types.DATE, 0x28, 3, 10, 0),
    DATETIME(Types.TIMESTAMP, 0x2A, 7, 23, 3),
    VARBINARY(Types.VARBINARY, 0xA5, 8000, 0, 0),
    NVARCHAR(Types.NVARCHAR, 0xE7, 0xFFFF, 0, 0);

    public final short code;
    public final int tdsType;
    public final long size;
    public final short precision;
    public final short scale;

    ColumnTypes(int code, int tdsType, long size, int precision, int scale) {
        this.code = (short) code;
        this.tdsType = tdsType;
        this.size = size;
        this.precision = (short) precision;
        this.scale = (short) scale;
    }

    /** The TDS type for a java.sql.Types code; text for any code without one of its own. */
    public static ColumnTypes of(short code) {
        switch (code) {
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return INT;
            case Types.BIGINT: return BIGINT;
            case Types.BOOLEAN: case Types.BIT: return BIT;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return FLOAT;
            case Types.DECIMAL: case Types.NUMERIC: return DECIMAL;
            case Types.DATE: return DATE;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return DATETIME;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return VARBINARY;
            default: return NVARCHAR;
        }
    }
}
