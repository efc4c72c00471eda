package ZenveRa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Writes the tokens of a TDS response into a PacketWriter. version is the TDS version the client
 * logged in with: from 7.2 on, row counts take eight bytes and user types four.
 */
public class TokenWriter {
    private static final long DAY_ONE = LocalDate.of(1, 1, 1).toEpochDay();

    private static boolean wide(long version) {
        return version >= 0x72000000L;
    }

    private static void writeDone(PacketWriter w, int token, long version, short status, short curCmd, long rows) {
        w.writeByte(token);
        w.writeShort(status);
        w.writeShort(curCmd);
        if (wide(version)) {
            w.writeLong(rows);
        } else {
            w.writeInt((int) rows);
        }
    }

    /** DONE: the end of a statement of a batch; status 0x02 marks an error, 0x10 a valid count. */
    public static void writeDone(PacketWriter w, long version, short status, short curCmd, long rows) {
        writeDone(w, 0xFD, version, status, curCmd, rows);
    }

    public static void writeDoneInProc(PacketWriter w, long version, short status, short curCmd, long rows) {
        writeDone(w, 0xFF, version, status, curCmd, rows);
    }

    public static void writeDoneProc(PacketWriter w, long version, short status, short curCmd, long rows) {
        writeDone(w, 0xFE, version, status, curCmd, rows);
    }

    public static void writeReturnStatus(PacketWriter w, int status) {
        w.writeByte(0x79);
        w.writeInt(status);
    }

    /** RETURNVALUE: an output parameter of a procedure with its type and value. */
    public static void writeReturnValue(PacketWriter w, long version, short ordinal, String name, byte status, int userType,
            short flags, ColumnTypes type, Object value) throws SQLException {
        w.writeByte(0xAC);
        w.writeShort(ordinal);
        w.writeByteText(name);
        w.writeByte(status);
        if (wide(version)) {
            w.writeInt(userType);
        } else {
            w.writeShort(userType);
        }
        w.writeShort(flags);
        ValueEncoder encoder = new ValueEncoder();
        writeTypeInfo(w, type, (int) type.size, type.precision, type.scale, encoder);
        writeValue(w, version, type.code, encoder, (int) type.size, type.precision, type.scale, value);
    }

    /** TABNAME: one table, named by its parts (database, schema, name; a missing part is empty). */
    public static void writeTableName(PacketWriter w, long version, String[] names) {
        PacketWriter body = new PacketWriter();
        body.writeByte(names.length);
        for (String part : names) {
            body.writeShortText(part);
        }
        writeWithLength(w, 0xA4, body);
    }

    /** One column of a COLINFO token: column and table number and status (0x08 key, 0x10 hidden, 0x04 expression). */
    public static void writeColumnInfo(PacketWriter w, byte column, byte table, byte status) {
        w.writeByte(column);
        w.writeByte(table);
        w.writeByte(status);
    }

    /** The TYPE_INFO of a column or parameter. */
    public static void writeTypeInfo(PacketWriter w, ColumnTypes type, int size, short precision, short scale, ValueEncoder encoder) {
        w.writeByte(type.tdsType);
        switch (type) {
            case INT: case BIGINT: case BIT: case FLOAT:
                w.writeByte(size);
                break;
            case DECIMAL:
                w.writeByte(size);
                w.writeByte(precision);
                w.writeByte(scale);
                break;
            case DATE:
                break;
            case DATETIME:
                w.writeByte(scale);
                break;
            case VARBINARY:
                w.writeShort(size);
                break;
            default:
                w.writeShort(size);
                w.writeBytes(encoder.collation());
        }
    }

    /** One value of a ROW or RETURNVALUE, in the TDS type for the java.sql.Types code. */
    public static void writeValue(PacketWriter w, long version, short code, ValueEncoder encoder, int size, short precision,
            short scale, Object value) throws SQLException {
        ColumnTypes type = ColumnTypes.of(code);
        if (value == null) {
            if (type == ColumnTypes.NVARCHAR) {
                w.writeLong(-1L);
            } else if (type == ColumnTypes.VARBINARY) {
                w.writeShort(0xFFFF);
            } else {
                w.writeByte(0);
            }
            return;
        }
        switch (type) {
            case INT: case BIGINT:
                w.writeByte(size);
                long n = encoder.decimal(value).longValue();
                if (size == 8) {
                    w.writeLong(n);
                } else {
                    w.writeInt((int) n);
                }
                break;
            case BIT:
                w.writeByte(1);
                w.writeByte(encoder.bool(value) ? 1 : 0);
                break;
            case FLOAT:
                w.writeByte(8);
                w.writeLong(Double.doubleToLongBits(encoder.decimal(value).doubleValue()));
                break;
            case DECIMAL:
                BigDecimal d = encoder.decimal(value).setScale(scale, RoundingMode.HALF_UP);
                byte[] be = d.unscaledValue().abs().toByteArray();
                w.writeByte(17);
                w.writeByte(d.signum() < 0 ? 0 : 1);
                for (int i = 0; i < 16; i++) {
                    w.writeByte(i < be.length ? be[be.length - 1 - i] : 0);
                }
                break;
            case DATE:
                w.writeByte(3);
                writeDays(w, encoder.dateTime(value).toLocalDate());
                break;
            case DATETIME:
                LocalDateTime t = encoder.dateTime(value);
                w.writeByte(7);
                w.writeInt((int) (t.toLocalTime().toNanoOfDay() / 1_000_000));
                writeDays(w, t.toLocalDate());
                break;
            case VARBINARY:
                byte[] b = encoder.binary(value);
                w.writeShort(b.length);
                w.writeBytes(b);
                break;
            default:
                // NVARCHAR(MAX): the total length, the text as one chunk, then an empty chunk.
                byte[] text = encoder.text(value);
                w.writeLong(text.length);
                if (text.length > 0) {
                    w.writeInt(text.length);
                    w.writeBytes(text);
                }
                w.writeInt(0);
        }
    }

    private static void writeDays(PacketWriter w, LocalDate date) {
        long days = date.toEpochDay() - DAY_ONE;
        w.writeShort((int) days);
        w.writeByte((int) (days >> 16));
    }

    /** ERROR: a message of the given severity (class) for the client. */
    public static void writeError(PacketWriter w, long version, int number, int severity, String message, String server) {
        PacketWriter body = new PacketWriter();
        body.writeInt(number);
        body.writeByte(1);
        body.writeByte(severity);
        body.writeShortText(message);
        body.writeByteText(server);
        body.writeByteText("");
        if (wide(version)) {
            body.writeInt(1);
        } else {
            body.writeShort(1);
        }
        writeWithLength(w, 0xAA, body);
    }

    /** LOGINACK: the login is accepted for this TDS version; the server program's name and version follow. */
    public static void writeLoginAck(PacketWriter w, long version, String program) {
        PacketWriter body = new PacketWriter();
        body.writeByte(1);
        for (int shift = 24; shift >= 0; shift -= 8) {
            body.writeByte((int) (version >> shift));
        }
        body.writeByteText(program);
        body.writeBytes(new byte[] {16, 0, 0, 1});
        writeWithLength(w, 0xAD, body);
    }

    /** ENVCHANGE of a setting given as text: 1 database, 2 language, 4 packet size. */
    public static void writeEnvChange(PacketWriter w, int type, String newValue, String oldValue) {
        PacketWriter body = new PacketWriter();
        body.writeByte(type);
        body.writeByteText(newValue);
        body.writeByteText(oldValue);
        writeWithLength(w, 0xE3, body);
    }

    /** ENVCHANGE 7: the collation of the database. */
    public static void writeCollationChange(PacketWriter w, byte[] collation) {
        PacketWriter body = new PacketWriter();
        body.writeByte(7);
        body.writeByte(collation.length);
        body.writeBytes(collation);
        body.writeByte(0);
        writeWithLength(w, 0xE3, body);
    }

    private static void writeWithLength(PacketWriter w, int token, PacketWriter body) {
        w.writeByte(token);
        w.writeShort(body.size());
        w.writeBytes(java.util.Arrays.copyOf(body.buffer(), body.size()));
    }
}
