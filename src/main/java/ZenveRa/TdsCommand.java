package ZenveRa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of the daemon's TDS commands: runs a statement through the driver of a database,
 * writes column metadata (keeping each column's type, size, precision and scale for the rows that
 * follow) and sends what a PacketWriter holds as packets of a message.
 */
public abstract class TdsCommand {
    protected short[] columnTypes;
    protected int[] columnSizes;
    protected short[] columnPrecisions;
    protected short[] columnScales;

    /** Takes the statement and the values of its parameters before the command runs. */
    public abstract void prepare(TdsConnection connection, SqlStatement2 statement, Object[] parameters) throws TdsException;

    /**
     * Runs a statement that gives rows through the database's Provider, with the parameters its
     * @names take, and marks the key column of its table; the rows are the same whatever the
     * cursor type.
     */
    protected ResultSetReader executeQuery(TdsConnection connection, SqlStatement2 statement, int cursorType, DatabaseInfo database,
            List<Parameter> parameters) throws TdsException {
        try {
            Result result = database.getProvider().execute(statement.getText(), parameters == null ? new ArrayList<>() : parameters);
            if (!(result instanceof ResultRows)) {
                throw new TdsException(16, "The statement gave no rows.");
            }
            String table = statement.getStatement() == null ? "" : statement.getStatement().tableName;
            ResultSetReader reader = new ResultSetReader((ResultRows) result, SqlStatement2.parseTableName(table));
            // The key: the column that stands for the key element the schema names for the table.
            DataRow schema = table.isEmpty() ? null : database.getProvider().getTable(table);
            for (DataRow column : schema == null ? new ArrayList<DataRow>() : database.getProvider().getColumns(table)) {
                if (column.getValue("other:columnname").equals(schema.getValue("key"))) {
                    for (ColumnMeta c : reader.getColumns()) {
                        c.key |= c.name.equalsIgnoreCase(column.getValue("columnname"));
                    }
                }
            }
            return reader;
        } catch (TdsException e) {
            throw e;
        } catch (Exception e) {
            throw new TdsException(16, StringUtils.toMessage(e));
        }
    }

    /** COLMETADATA for the columns of a table. */
    protected void writeColumnMetadata(TdsConnection connection, TableName table, ColumnMeta[] columns, PacketWriter writer) {
        int n = columns.length;
        columnTypes = new short[n];
        columnSizes = new int[n];
        columnPrecisions = new short[n];
        columnScales = new short[n];
        writer.writeByte(0x81);
        writer.writeShort(n);
        for (int i = 0; i < n; i++) {
            ColumnMeta c = columns[i];
            columnTypes[i] = c.type;
            columnSizes[i] = c.size;
            columnPrecisions[i] = c.precision;
            columnScales[i] = c.scale;
            if (connection.getTdsVersion() >= 0x72000000L) {
                writer.writeInt(0);
            } else {
                writer.writeShort(0);
            }
            // nullable, updatability unknown
            writer.writeShort(0x09);
            TokenWriter.writeTypeInfo(writer, ColumnTypes.of(c.type), c.size, c.precision, c.scale, connection.getEncoder());
            writer.writeByteText(c.name);
        }
    }

    /** Sends all the writer holds as packets of the given type; the last one ends the message when last is set. */
    protected void sendPacket(TdsConnection connection, short type, PacketWriter writer, boolean last) throws TdsException {
        try {
            connection.send(type, writer, last);
        } catch (IOException e) {
            throw new TdsException(20, StringUtils.toMessage(e));
        }
    }

    /** Sends what the writer holds, without ending the message, once it holds more than minimum bytes. */
    protected void sendPartialPacket(TdsConnection connection, short type, PacketWriter writer, int minimum) throws TdsException {
        if (writer.size() > minimum) {
            sendPacket(connection, type, writer, false);
        }
    }
}
