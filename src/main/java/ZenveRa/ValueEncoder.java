package ZenveRa;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDateTime;

/**
 * Turns the values the driver gives (text, numbers, booleans, dates) into what a TDS type holds,
 * and keeps the collation a connection announces for its text.
 */
public class ValueEncoder {
    /** Latin1_General, case-insensitive (LCID 0x0409, sort order 52). */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    public byte[] collation() {
        return COLLATION.clone();
    }

    public byte[] text(Object v) {
        return String.valueOf(v).getBytes(StandardCharsets.UTF_16LE);
    }

    public BigDecimal decimal(Object v) throws SQLException {
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number: " + v);
        }
    }

    public boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : v.toString().equalsIgnoreCase("true") || v.toString().equals("1");
    }

    public LocalDateTime dateTime(Object v) throws SQLException {
        return ResultRows.toTimestamp(v).toLocalDateTime();
    }

    public byte[] binary(Object v) {
        return v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
    }
}
